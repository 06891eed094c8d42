package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * Reads one SAP user through BAPI_USER_GET_DETAIL and flattens the returned structures and tables
 * into a ResourceObject. Coded SAP values such as language, user type and date format are turned
 * into readable text. An empty value removes its attribute instead of storing a blank.
 */
public class SAPInternalConnector extends AbstractConnector {

    private static Log log = LogFactory.getLog(SAPInternalConnector.class);

    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = SAPConnector.ATTRIBUTE_MAPPER;

    public boolean _isDeltaAggregation;
    /**
     * This is static, so every connector instance shares it. It picks the LANGU used for the USR11
     * profile-description lookup, and 'E' is used when it is null or empty.
     */
    public static String _descriptionLanguage;

    public boolean _isCUASystem;

    public boolean _skipLicenseData;

    /**
     * This is a one-shot flag that buildAccountObject consumes. While it is false, the next call
     * returns a deleted stub during delta aggregation, or turns a call failure into
     * ObjectNotFoundException. Either path sets it back to true, so only one call is affected each
     * time it is cleared.
     */
    public boolean _isEntityExisting;

    private static String licenseDateFormatString = "yyyyMMdd";
    /**
     * SimpleDateFormat keeps mutable state. Both formatters are recreated just before use in
     * buildAccountObject rather than reused.
     */
    private SimpleDateFormat df = new SimpleDateFormat(licenseDateFormatString);

    /**
     * This is the output form for TRDAT. A value read as yyyyMMdd is written back as dd.MM.yyyy.
     */
    private DateFormat licenseDateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Build and return a ResourceObject with the given id from the given
     * destination. This will use the given Schema to determine the attributes
     * to return. If the object does not exist this will throw an exception.
     */
    private ResourceObject buildAccountObject(JCoDestination destination, Schema schema, String id,
            Map<String, Object> state, Map<String, Object> options) throws ConnectorException {

        List<String> attrNames = schema.getAttributeNames();

        JCoFunction getDetail = getFunction(destination, "BAPI_USER_GET_DETAIL");
        getDetail.getImportParameterList().setValue("USERNAME", id);
        // LASTMODIFIED is switched off before the call, so that export is not requested.
        getDetail.getExportParameterList().setActive("LASTMODIFIED", false);

        /*
         * In case of delta aggregation if a record is not found which may be deleted from SAP system a dummy object
         * marked as deleted is created and given back.
         */
        try {
            executeFunctionForTable(destination, getDetail, null);

            // In delta mode with the flag cleared, a stub marked deleted is returned even though
            // the call above succeeded. No attributes are read from getDetail on this path.
            if (_isDeltaAggregation && !_isEntityExisting) {
                ResourceObject dummyObject = new ResourceObject();
                dummyObject.setIdentity(id);
                dummyObject.setDelete(true);
                _isEntityExisting = true;
                return dummyObject;
            }
        } catch (ConnectorException e) {
            // A failure is reported as not-found only once, while the flag is false. With the flag
            // set, the original ConnectorException is rethrown unchanged.
            if (!_isEntityExisting) {
                if (log.isDebugEnabled()) {
                    log.debug("Entity does not exist " + id);
                }
                _isEntityExisting = true;
                throw new ObjectNotFoundException("Object Not Found " + id);
            }
            throw e;
        }

        Attributes<String, Object> attrs = new Attributes<String, Object>();
        JCoStructure address = getDetail.getExportParameterList().getStructure("ADDRESS");
        if (address != null) {
            Attributes<String, Object> addressAttrs = buildAttributesFromStructure(address);
            // The language codes are case-sensitive: "a" and "A" map to different languages. A
            // code that is not listed passes through unchanged. The same table is repeated for the
            // logon language, so change both together.
            String commLang = addressAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P"));
            if (Util.isNotNullOrEmpty(commLang)) {
                if (commLang.equals("a")) {
                    commLang = "Afrikaans";
                } else if (commLang.equals("A")) {
                    commLang = "Arabic";
                } else if (commLang.equals("W")) {
                    commLang = "Bulgarian";
                } else if (commLang.equals("c")) {
                    commLang = "Catalan";
                } else if (commLang.equals("1")) {
                    commLang = "Chinese";
                } else if (commLang.equals("M")) {
                    commLang = "Chinese traditional";
                } else if (commLang.equals("6")) {
                    commLang = "Croatian";
                } else if (commLang.equals("Z")) {
                    commLang = "Customer reserve";
                } else if (commLang.equals("C")) {
                    commLang = "Czech";
                } else if (commLang.equals("K")) {
                    commLang = "Danish";
                } else if (commLang.equals("N")) {
                    commLang = "Dutch";
                } else if (commLang.equals("E")) {
                    commLang = "English";
                } else if (commLang.equals("9")) {
                    commLang = "Estonian";
                } else if (commLang.equals("U")) {
                    commLang = "Finnish";
                } else if (commLang.equals("F")) {
                    commLang = "French";
                } else if (commLang.equals("D")) {
                    commLang = "German";
                } else if (commLang.equals("G")) {
                    commLang = "Greek";
                } else if (commLang.equals("B")) {
                    commLang = "Hebrew";
                } else if (commLang.equals("H")) {
                    commLang = "Hungarian";
                } else if (commLang.equals("b")) {
                    commLang = "Icelandic";
                } else if (commLang.equals("i")) {
                    commLang = "Indonesian";
                } else if (commLang.equals("I")) {
                    commLang = "Italian";
                } else if (commLang.equals("J")) {
                    commLang = "Japanese";
                } else if (commLang.equals("3")) {
                    commLang = "Korean";
                } else if (commLang.equals("Y")) {
                    commLang = "Latvian";
                } else if (commLang.equals("X")) {
                    commLang = "Lithuanian";
                } else if (commLang.equals("7")) {
                    commLang = "Malay";
                } else if (commLang.equals("O")) {
                    commLang = "Norwegian";
                } else if (commLang.equals("L")) {
                    commLang = "Polish";
                } else if (commLang.equals("P")) {
                    commLang = "Portugese";
                } else if (commLang.equals("4")) {
                    commLang = "Romanian";
                } else if (commLang.equals("R")) {
                    commLang = "Russian";
                } else if (commLang.equals("0")) {
                    commLang = "Serbian";
                } else if (commLang.equals("d")) {
                    commLang = "Serbian (Latin)";
                } else if (commLang.equals("Q")) {
                    commLang = "Slovak";
                } else if (commLang.equals("5")) {
                    commLang = "Slovenian";
                } else if (commLang.equals("S")) {
                    commLang = "Spanish";
                } else if (commLang.equals("V")) {
                    commLang = "Swedish";
                } else if (commLang.equals("2")) {
                    commLang = "Thai";
                } else if (commLang.equals("T")) {
                    commLang = "Turkish";
                } else if (commLang.equals("8")) {
                    commLang = "Ukrainian";
                }
                addressAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P"), commLang);
            } else {
                // An empty communication language removes the key, so no blank value reaches the
                // account.
                addressAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P"));
            }

            attrs.putAll(addressAttrs);
        }

        // License data is fetched only when it is not skipped and the schema defines "Contractual
        // User Type ID". The id is escaped before it goes into the lookup.
        if (!_skipLicenseData && schema.getAttributeDefinition("Contractual User Type ID") != null) {
            String tempid = escapeSpecialCharactor(id);
            Attributes<String, Object> licenseAttrs = getLicenseDataOfUser(destination, tempid, _isCUASystem, getDetail);
            attrs.putAll(licenseAttrs);
        }

        // The username is set after the address and license maps. Later putAll calls replace any
        // key they share, so sections further down win on collisions.
        attrs.put(ATTRIBUTE_MAPPER.getDisplayName("USERNAME"), id);

        JCoStructure logonData = getDetail.getExportParameterList().getStructure("LOGONDATA");
        if (logonData != null) {
            Attributes<String, Object> logonAttrs = buildAttributesFromStructure(logonData);
            String userType = logonAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("USTYP"));

            // Known user-type letters become readable names. Any other letter is stored as read.
            if (Util.isNotNullOrEmpty(userType)) {
                String val = logonAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("USTYP"));
                if (val.equals("A")) {
                    val = "Dialog";
                } else if (val.equals("B")) {
                    val = "System";
                } else if (val.equals("C")) {
                    val = "Communications Data";
                } else if (val.equals("L")) {
                    val = "Reference (Logon not possible)";
                } else if (val.equals("S")) {
                    val = "Service";
                }
                logonAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("USTYP"), val);
            } else {
                logonAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("USTYP"));
            }
            attrs.putAll(logonAttrs);
        }

        // Each parameter becomes "PARID=PARVA", for example "XYZ=1". A row with a blank name or
        // value is dropped, and the attribute is set only when at least one entry remains.
        if (attrNames.contains("Parameters")) {
            JCoTable parameters = getTable(getDetail, "PARAMETER");
            if (parameters != null) {
                List<String> parameterList = new ArrayList<String>();

                for (int i = 0; i < parameters.getNumRows(); i++) {
                    parameters.setRow(i);
                    String name = parameters.getString("PARID");
                    String value = parameters.getString("PARVA");

                    if (Util.isNotNullOrEmpty(name) && Util.isNotNullOrEmpty(value)) {
                        parameterList.add(name + "=" + value);
                    }
                }

                if (Util.size(parameterList) > 0) {
                    attrs.put("Parameters", parameterList);
                }
            }
        }
        JCoStructure defaults = getDetail.getExportParameterList().getStructure("DEFAULTS");
        if (defaults != null) {
            Attributes<String, Object> defaultAttrs = buildAttributesFromStructure(defaults);
            String checkIndicator = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"));
            if (Util.isNotNullOrEmpty(checkIndicator)) {
                // "X" means Yes and "*" means No. Other non-empty values are kept raw.
                if (checkIndicator.equals("X")) {
                    checkIndicator = "Yes";
                } else if (checkIndicator.equals("*")) {
                    checkIndicator = "No";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"), checkIndicator);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"));
            }

            String dateFormat = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("DATFM"));
            if (Util.isNotNullOrEmpty(dateFormat)) {
                // These are the SAP date-format codes 1 to 9 and A to C. An unknown code is kept
                // as read.
                if (dateFormat.equals("1")) {
                    dateFormat = "DD.MM.YYYY";
                } else if (dateFormat.equals("2")) {
                    dateFormat = "MM/DD/YYYY";
                } else if (dateFormat.equals("3")) {
                    dateFormat = "MM-DD-YYYY";
                } else if (dateFormat.equals("4")) {
                    dateFormat = "YYYY.MM.DD";
                } else if (dateFormat.equals("5")) {
                    dateFormat = "YYYY/MM/DD";
                } else if (dateFormat.equals("6")) {
                    dateFormat = "YYYY-MM-DD";
                } else if (dateFormat.equals("7")) {
                    dateFormat = "GYY.MM.DD (Japanese Date)";
                } else if (dateFormat.equals("8")) {
                    dateFormat = "GYY/MM/DD (Japanese Date)";
                } else if (dateFormat.equals("9")) {
                    dateFormat = "GYY-MM-DD (Japanese Date)";
                } else if (dateFormat.equals("A")) {
                    dateFormat = "YYYY/MM/DD (Islamic Date 1)";
                } else if (dateFormat.equals("B")) {
                    dateFormat = "YYYY/MM/DD (Islamic Date 2)";
                } else if (dateFormat.equals("C")) {
                    dateFormat = "YYYY/MM/DD (Iranian Date)";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("DATFM"), dateFormat);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("DATFM"));
            }
            String decimalNotation = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"));

            if (Util.isNotNullOrEmpty(decimalNotation)) {
                // Each notation code is replaced by a sample number written in that style, for
                // example "X" gives "1,234,567.89".
                if (decimalNotation.equals("*")) {
                    decimalNotation = "1.234.567,89";
                } else if (decimalNotation.equals("X")) {
                    decimalNotation = "1,234,567.89";
                } else if (decimalNotation.equals("Y")) {
                    decimalNotation = "1 234 567,89";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"), decimalNotation);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"));
            }

            String logonLang = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("LANGU"));
            if (Util.isNotNullOrEmpty(logonLang)) {
                if (logonLang.equals("a")) {
                    logonLang = "Afrikaans";
                } else if (logonLang.equals("A")) {
                    logonLang = "Arabic";
                } else if (logonLang.equals("W")) {
                    logonLang = "Bulgarian";
                } else if (logonLang.equals("c")) {
                    logonLang = "Catalan";
                } else if (logonLang.equals("1")) {
                    logonLang = "Chinese";
                } else if (logonLang.equals("M")) {
                    logonLang = "Chinese traditional";
                } else if (logonLang.equals("6")) {
                    logonLang = "Croatian";
                } else if (logonLang.equals("Z")) {
                    logonLang = "Customer reserve";
                } else if (logonLang.equals("C")) {
                    logonLang = "Czech";
                } else if (logonLang.equals("K")) {
                    logonLang = "Danish";
                } else if (logonLang.equals("N")) {
                    logonLang = "Dutch";
                } else if (logonLang.equals("E")) {
                    logonLang = "English";
                } else if (logonLang.equals("9")) {
                    logonLang = "Estonian";
                } else if (logonLang.equals("U")) {
                    logonLang = "Finnish";
                } else if (logonLang.equals("F")) {
                    logonLang = "French";
                } else if (logonLang.equals("D")) {
                    logonLang = "German";
                } else if (logonLang.equals("G")) {
                    logonLang = "Greek";
                } else if (logonLang.equals("B")) {
                    logonLang = "Hebrew";
                } else if (logonLang.equals("H")) {
                    logonLang = "Hungarian";
                } else if (logonLang.equals("b")) {
                    logonLang = "Icelandic";
                } else if (logonLang.equals("i")) {
                    logonLang = "Indonesian";
                } else if (logonLang.equals("I")) {
                    logonLang = "Italian";
                } else if (logonLang.equals("J")) {
                    logonLang = "Japanese";
                } else if (logonLang.equals("3")) {
                    logonLang = "Korean";
                } else if (logonLang.equals("Y")) {
                    logonLang = "Latvian";
                } else if (logonLang.equals("X")) {
                    logonLang = "Lithuanian";
                } else if (logonLang.equals("7")) {
                    logonLang = "Malay";
                } else if (logonLang.equals("O")) {
                    logonLang = "Norwegian";
                } else if (logonLang.equals("L")) {
                    logonLang = "Polish";
                } else if (logonLang.equals("P")) {
                    logonLang = "Portugese";
                } else if (logonLang.equals("4")) {
                    logonLang = "Romanian";
                } else if (logonLang.equals("R")) {
                    logonLang = "Russian";
                } else if (logonLang.equals("0")) {
                    logonLang = "Serbian";
                } else if (logonLang.equals("d")) {
                    logonLang = "Serbian (Latin)";
                } else if (logonLang.equals("Q")) {
                    logonLang = "Slovak";
                } else if (logonLang.equals("5")) {
                    logonLang = "Slovenian";
                } else if (logonLang.equals("S")) {
                    logonLang = "Spanish";
                } else if (logonLang.equals("V")) {
                    logonLang = "Swedish";
                } else if (logonLang.equals("2")) {
                    logonLang = "Thai";
                } else if (logonLang.equals("T")) {
                    logonLang = "Turkish";
                } else if (logonLang.equals("8")) {
                    logonLang = "Ukrainian";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("LANGU"), logonLang);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("LANGU"));
                // The key is also removed from attrs, so a value put there by an earlier section
                // cannot survive an empty logon language.
                attrs.remove(ATTRIBUTE_MAPPER.getDisplayName("LANGU"));
            }

            String delAfterPrint = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("SPDA"));

            if (Util.isNotNullOrEmpty(delAfterPrint)) {
                // For delete-after-print, "D" means Yes and "K" means No.
                if (delAfterPrint.equals("D")) {
                    delAfterPrint = "Yes";
                } else if (delAfterPrint.equals("K")) {
                    delAfterPrint = "No";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("SPDA"), delAfterPrint);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("SPDA"));
            }

            String printImmed = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("SPDB"));

            if (Util.isNotNullOrEmpty(printImmed)) {
                // For print-immediately, "G" means Yes and "H" means No.
                if (printImmed.equals("G")) {
                    printImmed = "Yes";
                } else if (printImmed.equals("H")) {
                    printImmed = "No";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("SPDB"), printImmed);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("SPDB"));
            }

            String timeFormat = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"));

            if (Util.isNotNullOrEmpty(timeFormat)) {
                // Time-format codes 0 to 4 become a description with an example time. Other codes
                // are kept raw.
                if (timeFormat.equals("0")) {
                    timeFormat = "24 Hour Format (Example: 12:05:10)";
                } else if (timeFormat.equals("1")) {
                    timeFormat = "12 Hour Format (Example:12:05:10 PM)";
                } else if (timeFormat.equals("2")) {
                    timeFormat = "12 Hour Format (Example: 12:05:10 pm)";
                } else if (timeFormat.equals("3")) {
                    timeFormat = "Hours from 0 to 11 (Example:00:05:10 PM)";
                } else if (timeFormat.equals("4")) {
                    timeFormat = "Hours from 0 to 11 (Example: 00:05:10 pm)";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"), timeFormat);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"));
            }
            attrs.putAll(defaultAttrs);
        }

        JCoStructure snc = getStructure(getDetail, "SNC", false);
        if (snc != null) {
            Attributes<String, Object> sncAttrs = buildAttributesFromStructure(snc);
            String sncName = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("PNAME"));

            // Only an empty SNC name is acted on, by removing it. A non-empty name is stored as
            // read.
            if (Util.isNotNullOrEmpty(sncName)) {
                String val = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("PNAME"));

                sncAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("PNAME"), val);
            } else {
                sncAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("PNAME"));
            }
            String guiFlag = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"));
            if (Util.isNotNullOrEmpty(guiFlag)) {
                String val = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"));

                if (val.equals("X")) {
                    attrs.put(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"), new Boolean(true));
                } else if (val.equals("")) {
                    attrs.put(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"), new Boolean(false));
                }
            } else {
                sncAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"));
            }
            attrs.putAll(sncAttrs);
        }
        JCoStructure refUser = getStructure(getDetail, "REF_USER", false);
        if (refUser != null) {
            Attributes<String, Object> refUserAttrs = buildAttributesFromStructure(refUser);
            String refuser = refUserAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"));
            String val;
            if (Util.isNotNullOrEmpty(refuser)) {
                val = refUserAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"));

                refUserAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"), val);
            } else {
                refUserAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"));
            }
            attrs.putAll(refUserAttrs);
        }

        if (attrNames.contains("Remote Communication List")) {
            // This and the list sections below read each table only when the schema asks for the
            // attribute. An empty result leaves the attribute unset rather than storing an empty
            // list.
            List<String> remoteCommunication = getColumnValues(getDetail, "ADDCOMREM", "COMM_NOTES");
            if (Util.size(remoteCommunication) > 0) {
                attrs.put("Remote Communication List", remoteCommunication);
            }

        }
        if (attrNames.contains("Fax List")) {
            List<String> fax = getColumnValues(getDetail, "ADDFAX", "FAX");
            if (Util.size(fax) > 0) {
                attrs.put("Fax List", fax);
            }

        }
        if (attrNames.contains("Pager SMS List")) {
            JCoTable pager = getTable(getDetail, "ADDPAG");
            if (pager != null) {
                List<String> pagerList = new ArrayList<String>();

                for (int i = 0; i < pager.getNumRows(); i++) {
                    pager.setRow(i);
                    String pagerType = pager.getString("PAGER_TYPE");
                    String pagerNo = pager.getString("PAGER");

                    if (Util.isNotNullOrEmpty(pagerType) && Util.isNotNullOrEmpty(pagerNo)) {
                        // Each pager row becomes "type#number". A row missing either part is
                        // skipped.
                        pagerList.add(pagerType + "#" + pagerNo);
                    }
                }

                if (Util.size(pagerList) > 0) {
                    attrs.put("Pager SMS List", pagerList);
                }
            }
        }
        if (attrNames.contains("Printer List")) {
            List<String> printer = getColumnValues(getDetail, "ADDPRT", "PRINT_DEST");
            if (Util.size(printer) > 0) {
                attrs.put("Printer List", printer);
            }
        }
        if (attrNames.contains("Remote Function Call List")) {
            List<String> remoteFunctionCall = getColumnValues(getDetail, "ADDRFC", "LOG_DEST");
            if (Util.size(remoteFunctionCall) > 0) {
                attrs.put("Remote Function Call List", remoteFunctionCall);
            }

        }
        if (attrNames.contains("Remote Mail List")) {
            List<String> remoteMail = getColumnValues(getDetail, "ADDRML", "R_MAIL");
            if (Util.size(remoteMail) > 0) {
                attrs.put("Remote Mail List", remoteMail);
            }
        }
        if (attrNames.contains("E-Mail List")) {
            List<String> eMail = getColumnValues(getDetail, "ADDSMTP", "E_MAIL");
            if (Util.size(eMail) > 0) {
                attrs.put("E-Mail List", eMail);
            }
        }
        if (attrNames.contains("Telephone List")) {
            List<String> telephone = getColumnValues(getDetail, "ADDTEL", "TELEPHONE");
            if (Util.size(telephone) > 0) {
                attrs.put("Telephone List", telephone);
            }
        }
        if (attrNames.contains("Telex List")) {
            List<String> telex = getColumnValues(getDetail, "ADDTLX", "TELEX_NO");
            if (Util.size(telex) > 0) {
                attrs.put("Telex List", telex);
            }
        }
        if (attrNames.contains("Teletex List")) {
            List<String> teletex = getColumnValues(getDetail, "ADDTTX", "TELETEX");
            if (Util.size(teletex) > 0) {
                attrs.put("Teletex List", teletex);
            }
        }
        if (attrNames.contains("URL Homepage List")) {
            JCoTable urlHomepage = getTable(getDetail, "ADDURI");
            if (urlHomepage != null) {
                List<String> urlHomepageList = new ArrayList<String>();

                for (int i = 0; i < urlHomepage.getNumRows(); i++) {
                    urlHomepage.setRow(i);
                    String uriType = urlHomepage.getString("URI_TYPE");
                    String uri = urlHomepage.getString("URI");

                    if (Util.isNotNullOrEmpty(uriType) && Util.isNotNullOrEmpty(uri)) {
                        // Each URI row becomes "type#uri". A row missing either part is skipped.
                        urlHomepageList.add(uriType + "#" + uri);
                    }
                }

                if (Util.size(urlHomepageList) > 0) {
                    attrs.put("URL Homepage List", urlHomepageList);
                }
            }

        }
        if (attrNames.contains("X.400 List")) {
            List<String> x400 = getColumnValues(getDetail, "ADDX400", "ORGANIZATN");
            if (Util.size(x400) > 0) {
                attrs.put("X.400 List", x400);
            }

        }
        // The ALIAS and COMPANY structures are read only when the schema names the mapped
        // attribute. Their fields are merged into attrs directly.
        if (attrNames.contains(ATTRIBUTE_MAPPER.getDisplayName("USERALIAS"))) {
            JCoStructure alias = getDetail.getExportParameterList().getStructure("ALIAS");
            Attributes<String, Object> subAttributes = buildAttributesFromStructure(alias);
            attrs.putAll(subAttributes);
        }
        if (attrNames.contains(ATTRIBUTE_MAPPER.getDisplayName("COMPANY"))) {
            JCoStructure alias = getDetail.getExportParameterList().getStructure("COMPANY");
            Attributes<String, Object> subAttributes = buildAttributesFromStructure(alias);
            attrs.putAll(subAttributes);
        }
        if (attrNames.contains("User Groups")) {
            List<String> userGroups = getColumnValues(getDetail, "GROUPS", "USERGROUP");
            if (Util.size(userGroups) > 0) {
                attrs.put("User Groups", userGroups);
            }

        }

        JCoStructure adminData = getStructure(getDetail, "ADMINDATA", false);
        if (adminData != null) {
            Attributes<String, Object> adminDataAttrs = buildAttributesFromStructure(adminData);
            attrs.putAll(adminDataAttrs);
        } else if (adminData == null) {
            ArrayList<String> conditions = new ArrayList<String>();
            String tempid = escapeSpecialCharactor(id);
            conditions.add("BNAME = '" + tempid + "'");
            List<String> fields = new ArrayList<String>();
            fields.add("TRDAT");

            List<String> licStrDates = querySAPTable(destination, "USR02", conditions, fields, "DATA");
            if (!licStrDates.isEmpty()) {
                // If several rows come back, each one overwrites TRDAT, so the last parsable row
                // wins.
                for (String name : licStrDates) {
                    String licdate = name;
                    if (Util.isNotNullOrEmpty(licdate)) {
                        df = new SimpleDateFormat(licenseDateFormatString);
                        try {
                            licenseDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                            // An all-zero date is written as "00.00.0000" directly. Passing it
                            // through the parser and formatter would not give back an all-zero
                            // date.
                            if (licdate.equalsIgnoreCase("00000000")) {
                                licdate = "00.00.0000";
                                attrs.put(ATTRIBUTE_MAPPER.getDisplayName("TRDAT"), licdate);
                            } else {
                                Date licStrDate = df.parse(licdate);
                                attrs.put(ATTRIBUTE_MAPPER.getDisplayName("TRDAT"), licenseDateFormat.format(licStrDate));
                            }
                        } catch (ParseException e) {
                            if (log.isErrorEnabled()) {
                                log.error("\nException occured. ", e);
                            }
                        }
                    }
                }
            }
        }
        JCoStructure isLocked = getStructure(getDetail, "ISLOCKED", false);
        if (isLocked != null) {
            Attributes<String, Object> lockedAttrs = buildAttributesFromStructure(isLocked);
            if (lockedAttrs != null) {
                boolean disabled = false;
                String local =
                        lockedAttrs.getString("LOCAL_LOCK");
                // Either a local or a global lock of "L" marks the account disabled.
                // nullSafeCompareTo lets a missing field count as not locked. IIQDisabled is only
                // ever set to true and is never written as false.
                if (Util.nullSafeCompareTo("L", local) == 0) {
                    disabled = true;
                }
                String global =
                        lockedAttrs.getString("GLOB_LOCK");
                if (Util.nullSafeCompareTo("L", global) == 0) {
                    disabled = true;
                }
                if (disabled) {
                    attrs.put("IIQDisabled", new Boolean(true));
                }

                // A lock from wrong logon attempts is reported through the IIQLocked attribute.
                boolean locked = false;
                String wrngLogon =
                        lockedAttrs.getString("WRNG_LOGON");
                // Only WRNG_LOGON sets IIQLocked, and like IIQDisabled it is stored only when
                // true.
                if (Util.nullSafeCompareTo("L", wrngLogon) == 0) {
                    locked = true;
                }

                String nopw =
                        lockedAttrs.getString("NO_USER_PW");
                // NO_USER_PW "L" sets the CODVN attribute to true. This does not affect IIQLocked
                // or IIQDisabled.
                if (Util.nullSafeCompareTo("L", nopw) == 0) {
                    attrs.put(ATTRIBUTE_MAPPER.getDisplayName("CODVN"), new Boolean(true));
                }

                if (locked) {
                    attrs.put("IIQLocked", new Boolean(true));
                }
            }
        }
        // In a CUA system, roles and profiles come from separate BAPI calls per user rather than
        // from getDetail. Each requested attribute costs one extra round trip.
        if (_isCUASystem) {
            if (attrNames.contains("Systems")) {
                List<String> systems = getColumnValues(getDetail, "SYSTEMS", "SUBSYSTEM");
                if (Util.size(systems) > 0) {
                    attrs.put("Systems", systems);
                }
            }
            if (attrNames.contains("Roles")) {
                // The roles read goes through buildCUARoleNames instead of getDirectRoles, because
                // the table comes from BAPI_USER_LOCACTGROUPS_READ.
                JCoFunction localRolesRead = getFunction(destination, "BAPI_USER_LOCACTGROUPS_READ");
                localRolesRead.getImportParameterList().setValue("USERNAME", id);
                executeFunction(destination, localRolesRead);
                List<String> localRoles = buildCUARoleNames(localRolesRead, "ACTIVITYGROUPS");
                if (Util.size(localRoles) > 0) {
                    attrs.put("Roles", localRoles);
                }
                // Role Details is stored on its own condition, so it can be present even when
                // Roles is empty.
                List<String> roleDetails = getRoleDetails(localRolesRead, "ACTIVITYGROUPS", options);
                if (!Util.isEmpty(roleDetails)) {
                    attrs.put("Role Details", roleDetails);
                }
            }
            if (attrNames.contains("Profiles")) {
                JCoFunction profileRead = getFunction(destination, "BAPI_USER_LOCPROFILES_READ");
                profileRead.getImportParameterList().setValue("USERNAME", id);
                executeFunction(destination, profileRead);
                List<String> localProfiles = buildCUAProfileNames(profileRead, "PROFILES");
                if (Util.size(localProfiles) > 0) {
                    attrs.put("Profiles", localProfiles);
                }
            }
        } else {
            if (attrNames.contains("Roles")) {
                // Outside CUA, roles come from the ACTIVITYGROUPS table of getDetail. AGR_NAME and
                // ORG_FLAG are passed to getDirectRoles.
                List<String> roles = getDirectRoles(getDetail, "ACTIVITYGROUPS", "AGR_NAME", "ORG_FLAG");
                if (Util.size(roles) > 0) {
                    attrs.put("Roles", roles);
                }
                List<String> roleDetails = getRoleDetails(getDetail, "ACTIVITYGROUPS", options);
                if (Util.size(roleDetails) > 0) {
                    attrs.put("Role Details", roleDetails);
                }
                if (!Util.isEmpty(options) && options.containsKey("Child Roles")) {
                    getMultiColumnValues(getDetail, "ACTIVITYGROUPS", "AGR_NAME", "ORG_FLAG", options);
                }

            }

            // Outside CUA, profiles are read whether or not the schema lists "Profiles". Each
            // qualifying row triggers its own USR11 query, so the cost grows with the number of
            // profiles.
            JCoTable profiles = getTable(getDetail, "PROFILES");
            if (profiles != null) {
                List<String> profs = new ArrayList<String>();
                for (int i = 0; i < profiles.getNumRows(); i++) {
                    profiles.setRow(i);
                    String profileType = profiles.getString("BAPITYPE");

                    // Profiles of type "G" are skipped; the others get their description looked up.
                    if (Util.isNotNullOrEmpty(profileType) && !profileType.equalsIgnoreCase("G")) {
                        List<String> conditions = new ArrayList<String>();
                        List<String> fields = new ArrayList<String>();
                        String description = null;
                        String prof = profiles.getString("BAPIPROF");
                        fields.add("PTEXT");
                        // The profile name is escaped because it sits inside a quoted condition.
                        // The language value is added as it stands.
                        conditions.add("PROFN = '" + escapeSpecialCharactor(prof) + "'");

                        if (Util.isNotNullOrEmpty(_descriptionLanguage)) {
                            conditions.add("LANGU = '" + _descriptionLanguage + "'");
                        } else {
                            conditions.add("LANGU = 'E'");
                        }

                        List<String> descList = querySAPTable(destination, "USR11", conditions, fields, "DATA", "#");
                        if (!Util.isEmpty(descList)) {
                            // Only the first description row is used. A profile with a description
                            // is stored as "NAME (text)". One without is stored as the bare name.
                            description = descList.get(0);
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("Description of profile " + prof + " is " + description);
                        }
                        if (Util.isNotNullOrEmpty(description)) {
                            prof = prof + " (" + description + ")";
                        }
                        if (Util.isNotNullOrEmpty(prof)) {
                            profs.add(prof);
                        }

                        if (Util.size(profs) > 0) {
                            attrs.put("Profiles", profs);
                        }
                    }
                }
            }
        }

        // The collected attrs, the schema and the state are handed to buildResourceObject, which
        // builds the object that is returned.
        return buildResourceObject(destination, schema, attrs, state);

    }

}
