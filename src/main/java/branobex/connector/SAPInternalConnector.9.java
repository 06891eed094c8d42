package branobex.connector;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.tools.Util;

/**
 * Fills SAP JCo structures and tables from provisioning attribute requests. _isCUASystem decides
 * both the delimiters and which fields receive which tokens.
 */
public class SAPInternalConnector extends AbstractConnector {
    private static Log log = LogFactory.getLog(SAPInternalConnector.class);

    //The flag for determining if the target SAP system is CUA or not
    public boolean _isCUASystem;

    /**
     * Only the first element is read, as LIC_TYPE for non-CUA systems in setFieldValueForLic.
     */
    List<String> licenseList = new ArrayList<String>();

    /**
     * Sets the license fields of the X structure map
     * @param map
     * @param attr
     */

    private void setFieldValueForLic(HashMap<String, JCoRecordField> map,
                                     AttributeRequest attr) {
        // UCLASS gets "X" whatever the system type or operation.
        if(map.get("UCLASS")!=null)
        {
        map.get("UCLASS").setValue("X");                    // - default value for all,either CUA or Non-CUA Systems
        if(log.isDebugEnabled())
            log.debug("Set UCLASS field value X for CUA and NON_CUA");

        }
        // On a non-CUA system only the first entry of licenseList reaches LIC_TYPE, and an empty
        // list leaves it unchanged.
        if(_isCUASystem)
        {
            // CUA System
            if(map.get("UCLASSSYS")!=null)
            {
             if(attr.getOperation() == ProvisioningPlan.Operation.Set){
                 // Replace the existing license assignment to target system and Assign new license requested
                 map.get("UCLASSSYS").setValue("R");
                 if(log.isDebugEnabled())
                     log.debug("Set UCLASSYS field value R for CUA ");
                 }
             else if(attr.getOperation() == ProvisioningPlan.Operation.Add || attr.getOperation() == ProvisioningPlan.Operation.Remove){
                 // Add and Remove both give "S". Any other operation leaves UCLASSSYS unchanged.
                 map.get("UCLASSSYS").setValue("S");
                 if(log.isDebugEnabled())
                     log.debug("Set UCLASSYS field value S for CUA ");
                 }
            }
        }
        else
        {
            // NON CUA System
            if(map.get("LIC_TYPE")!=null && !Util.isEmpty(licenseList))
                map.get("LIC_TYPE").setValue(licenseList.get(0));
            if(log.isDebugEnabled())
                log.debug("Set license data for Create opertaion will be introduced is not yet supported");


        }

    }

    /**
     * Keys every field of data by the name resolveDisplayName returns for it, or by its own name
     * when that is null or empty, then marks the requested attributes with "X". A null data, field
     * iterator or attrIterator leaves the structure unchanged.
     */
    public void buildXStructureFromAttributes(JCoStructure data, ListIterator<AttributeRequest> attrIterator)
    {
        if (null != data) {
            JCoRecordFieldIterator fieldIterator = data.getRecordFieldIterator();
            if (null != fieldIterator) {
                HashMap<String, JCoRecordField> mapX = new HashMap<String, JCoRecordField>();
                while (fieldIterator.hasNextField()) {
                    JCoRecordField field = fieldIterator.nextRecordField();
                    // When two fields resolve to the same key, only the later one stays in the
                    // map.
                    String dispName = resolveDisplayName(field.getName());
                    if (Util.isNotNullOrEmpty(dispName))
                        mapX.put(dispName, field);
                    else
                        mapX.put(field.getName(), field);
                }
                // Flag the requested attributes
                if (null != attrIterator) {
                    // This reads attrIterator to its end, so a caller reusing it must move it back
                    // first.
                    buildXStructureFromAttributeIterator(mapX,attrIterator);
                }
            }
        }
    }
    /**
     * Request names are resolved the same way as the keys of map, so both sides meet on the same
     * name. Names with no matching field are ignored.
     */
    public void buildXStructureFromAttributeIterator(HashMap<String, JCoRecordField> map,
                                                     ListIterator<AttributeRequest> attrIterator) {
        // An empty map leaves attrIterator unread.
        if (!Util.isEmpty(map)) {
            AttributeRequest attr    = null;
            JCoRecordField field     = null;
            // Build Structure
            while (attrIterator.hasNext()) {
                attr = attrIterator.next();
                if (null != attr) {
                    String name = attr.getName();
                    if (Util.isNotNullOrEmpty(name)) {
                        String temp = resolveDisplayName(name);
                        if (Util.isNotNullOrEmpty(temp)) {
                            name = temp;
                        }

                        field = map.get(name);
                    if (field != null)
                            field.setValue("X");
                    }

                }
            }
        }
    }
    // Splits the subject at the delimiters; without delimiters the whole subject is the only token
    public String[] SplitUsingTokenizer(String Subject, String Delimiters) {
        StringTokenizer StrTkn = new StringTokenizer(Subject,Delimiters);
        ArrayList<String> ArrLis = new ArrayList<String>(Subject.length());
        // The delimiter check comes before any token is read, because StringTokenizer methods
        // throw when built with a null delimiter string. A null or empty delimiter keeps the entry
        // whole, so an empty subject then still yields one empty token.
        if(Util.isNotNullOrEmpty(Delimiters)){
            while(StrTkn.hasMoreTokens()) {
            ArrLis.add(StrTkn.nextToken());
            }
        } else {
            ArrLis.add(Subject);
        }

        // Consecutive delimiters produce no empty tokens. A subject made only of delimiter
        // characters, such as "##" with "#", gives an empty array.
        return ArrLis.toArray(new String[0]);
    }
    /**
     * Adds one table row per entry of listIterator. Each entry is split at a delimiter picked from
     * name and _isCUASystem: a backslash for CUA Roles, Profiles and UCLASSSYS, " (" for non-CUA
     * Profiles, "=" for PARAMETER1, and "#" for non-CUA Roles and the other names. A null table
     * leaves listIterator unread.
     */
    public void buildTableFromAttributes(JCoTable table,String name,Iterator<String> listIterator) throws ConnectorException {
        if(table != null){
            String delimiter = null;
            String[] tokenizedAttrEntry = null;

            while(listIterator.hasNext()) {
            String attrListEntry = listIterator.next();


            if("Roles".equalsIgnoreCase(name)){
                if (_isCUASystem) {
                // "\\" is a single backslash character in Java source, so CUA entries take the
                // form SYS\ROLE.
                if (attrListEntry.contains("\\")) {
                delimiter = "\\";
                } else if (log.isDebugEnabled()) {
                log.debug("Skipping entry [" + attrListEntry + "] as it does not contain a valid delimiter (\\).....");
                }
            } else {
            if (!_isCUASystem) {
            if(attrListEntry.contains("#"))
                delimiter = "#";
            }
            }
            } else if("Profiles".equalsIgnoreCase(name)){
                if (_isCUASystem) {
                if (attrListEntry.contains("\\")) {
                delimiter = "\\";
                } else if (log.isDebugEnabled()) {
                     log.debug("Skipping entry [" + attrListEntry + "] as it does not contain a valid delimiter (\\).....");
                }
                 } else {
                if (!_isCUASystem) {
                if(attrListEntry.contains("(")) {
                // StringTokenizer splits on each character of the delimiter string, so " (" breaks
                // at spaces and at "(" alike. For example, "Z_PROF (Desc)" gives "Z_PROF" and
                // "Desc)", and only the first token reaches BAPIPROF.
                delimiter = " (";
                } else if (log.isDebugEnabled()) {
                     log.debug("Skipping entry [" + attrListEntry + "] as it does not contain a valid delimiter (().....");

                }
                }
                }
            } else if("PARAMETER1".equals(name)){
                if (attrListEntry.contains("=")) {
                delimiter = "=";
                }else if (log.isDebugEnabled()) {
                    log.debug("Skipping entry [" + attrListEntry  + "] as it does not contain a valid delimiter (=).....");
                }
            }else if("UCLASSSYS".equalsIgnoreCase(name)){
                if (_isCUASystem) {
                if (attrListEntry.contains("\\")) {
                delimiter = "\\";
                } else{
                    if(log.isDebugEnabled())
                    log.debug("Contractual User Type ID value ["+attrListEntry+"] as it does not contain a valid Format like systemName\\LicenseType");
                    // This return ends the whole method, so the entries that follow a UCLASSSYS
                    // value without a backslash are not added either.
                    return;
                     }
                 }
            }else if (attrListEntry.contains("#")) {
                delimiter = "#";
            }

            tokenizedAttrEntry = SplitUsingTokenizer(attrListEntry,delimiter);
            // An empty array comes only from an entry holding nothing but delimiter characters, or
            // nothing at all, while a delimiter is set. Such an entry appends no row.
            if(tokenizedAttrEntry.length > 0) {
            // appendRow moves the table cursor to the new row, so the field iterator in
            // buildTableFromAttributeIterator writes into this row. The append must therefore come
            // before that call.
            table.appendRow();
            buildTableFromAttributeIterator(table,name,tokenizedAttrEntry);
            } else {

            if (log.isDebugEnabled()) {
                log.debug("Skipping invalid entry [" + attrListEntry + "].....");
            }

            }
           }
         }

    }



    /**
     * Writes the tokens of one entry by position into the current row of table, following the
     * layout for attrName. It returns early when there are too few tokens or attrName is unknown.
     */
    public void buildTableFromAttributeIterator(JCoTable table,String attrName,String[] attrEntryTokens) {
        String licenseID = null;
        JCoRecordFieldIterator fields = table.getRecordFieldIterator();
        if (fields != null) {
            while (fields.hasNextField()) {

                JCoRecordField field = fields.nextRecordField();
                String name = field.getName();

                    if (Util.isNotNullOrEmpty(name)) {


                                // CONSNUMBER is matched before attrName is looked at, so every row
                                // gets "000" there, even for an attribute name that falls through
                                // to the invalid branch.
                                if(name.equals("CONSNUMBER")){
                                    field.setValue("000");
                                }
                                else if("ADDCOMREM".equals(attrName)) {
                                // Called from buildTableFromAttributes the array always holds at
                                // least one token, so only the two- and four-token checks below
                                // can fail there. A failing check returns at the first field other
                                // than CONSNUMBER and leaves the row's other fields unset.
                                if(attrEntryTokens.length >= 1)
                                {
                                if (name.equals("COMM_NOTES")) {
                                   field.setValue(attrEntryTokens[0]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (1) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }
                                } else if("ADDFAX".equals(attrName)) {
                                if(attrEntryTokens.length >= 1){
                                if (name.equals("FAX")) {
                                    field.setValue(attrEntryTokens[0]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (1) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }
                                } else if("ADDPAG".equals(attrName)) {
                                // The two tokens go in order, type then number. For example,
                                // "P1#12345" gives PAGER_TYPE "P1" and PAGER "12345".
                                if(attrEntryTokens.length >= 2) {
                                if (name.equals("PAGER_TYPE")) {
                                    field.setValue(attrEntryTokens[0]);
                                } else if (name.equals("PAGER")) {
                                    field.setValue(attrEntryTokens[1]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (2) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }
                                } else if("ADDPRT".equals(attrName)) {
                                if(attrEntryTokens.length >= 1) {
                                if (name.equals("PRINT_DEST")) {
                                    field.setValue(attrEntryTokens[0]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (1) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }
                                } else if("ADDRFC".equals(attrName)){
                                if(attrEntryTokens.length >= 1){
                                if (name.equals("LOG_DEST")) {
                                    field.setValue(attrEntryTokens[0]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (1) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }

                                } else if("ADDRML".equals(attrName)){
                                if(attrEntryTokens.length >= 1){
                                if (name.equals("R_MAIL")) {
                                    field.setValue(attrEntryTokens[0]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (1) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }
                                } else if("ADDSMTP".equals(attrName)){
                                if(attrEntryTokens.length >= 1){
                                if (name.equals("E_MAIL")) {
                                   field.setValue(attrEntryTokens[0]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (1) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }
                                } else if("ADDSSF".equals(attrName)){
                                // The four tokens go in order. For example, "DEST#ID#NS#PROF"
                                // fills RFCDEST, SSFIDSHORT, SSF_NS and SSF_PROF, and any further
                                // tokens are ignored.
                                if(attrEntryTokens.length >= 4){
                                if (name.equals("RFCDEST")) {
                                 field.setValue(attrEntryTokens[0]);
                                } else if (name.equals("SSFIDSHORT")) {
                                field.setValue(attrEntryTokens[1]);
                                } else if(name.equals("SSF_NS")) {
                                field.setValue(attrEntryTokens[2]);
                                } else if (name.equals("SSF_PROF")) {
                                field.setValue(attrEntryTokens[3]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (4) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }
                                } else if("ADDTEL".equals(attrName)){
                                if(attrEntryTokens.length >= 1){
                                if (name.equals("TELEPHONE")) {
                                    field.setValue(attrEntryTokens[0]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (1) required for " + attrName
                                + " table.....");
                            }
                            return;
                        }
                    } else if("ADDTLX".equals(attrName)){
                        if(attrEntryTokens.length >= 1){
                            if (name.equals("TELEX_NO")) {
                                field.setValue(attrEntryTokens[0]);
                            }
                        }
                        else
                        {
                            if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                        + "] as it does not contain minimum fields (1) required for " + attrName
                                        + " table.....");
                            }
                            return;
                        }
                    } else if("ADDTTX".equals(attrName)){
                        if(attrEntryTokens.length >= 1){
                            if (name.equals("TELETEX")) {
                                field.setValue(attrEntryTokens[0]);
                            }
                        }
                        else
                        {
                            if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                        + "] as it does not contain minimum fields (1) required for " + attrName
                                        + " table.....");
                            }
                            return;
                        }
                    } else if("ADDURI".equals(attrName)){
                        if(attrEntryTokens.length >= 2) {
                            if (name.equals("URI_TYPE")) {
                                field.setValue(attrEntryTokens[0]);
                            } else if (name.equals("URI")) {
                                field.setValue(attrEntryTokens[1]);
                            }
                        }
                        else
                        {
                            if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                        + "] as it does not contain minimum fields (2) required for " + attrName
                                        + " table.....");
                            }
                            return;
                        }
                    } else if("ADDX400".equals(attrName)){
                        if(attrEntryTokens.length >= 1){
                            if (name.equals("ORGANIZATN")) {
                                field.setValue(attrEntryTokens[0]);
                            }
                        }
                        else
                        {
                            if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                        + "] as it does not contain minimum fields (1) required for " + attrName
                                        + " table.....");
                            }
                            return;
                        }
                    } else if("PARAMETER1".equals(attrName)){
                        // Entries are split at "=", so "ID=VALUE" gives PARID "ID" and PARVA
                        // "VALUE". "A=B=C" yields three tokens, and the third is dropped.
                        if(attrEntryTokens.length >= 2) {
                            if (name.equals("PARID")) {
                                field.setValue(attrEntryTokens[0]);
                            } else if (name.equals("PARVA")) {
                                field.setValue(attrEntryTokens[1]);
                            }
                        }
                        else
                        {
                            if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                        + "] as it does not contain minimum fields (2) required for " + attrName
                                        + " table.....");
                            }
                            return;
                        }
                    } else if("User Groups".equalsIgnoreCase(attrName)){
                        if(attrEntryTokens.length >= 1){
                            if (name.equals("USERGROUP")) {
                                field.setValue(attrEntryTokens[0]);
                            }
                        }
                        else
                        {
                            if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                        + "] as it does not contain minimum fields (1) required for " + attrName
                                        + " table.....");
                            }
                            return;
                        }
                    } else if("Roles".equalsIgnoreCase(attrName)){
                        // CUA roles come as system, role and optional start and end, as in
                        // "SYS\ROLE\noStartDate\END". The placeholders noStartDate and noEndDate
                        // leave FROM_DAT or TO_DAT unset.
                        if (_isCUASystem) {
                            if(attrEntryTokens.length >= 2) {
                                if (name.equals("SUBSYSTEM")) {
                                    field.setValue(attrEntryTokens[0]);
                                } else if (name.equals("AGR_NAME")) {
                                    field.setValue(attrEntryTokens[1]);
                                } else if (name.equals("FROM_DAT") && attrEntryTokens.length > 2) {
                                    if (!attrEntryTokens[2].equals("noStartDate")) {
                                        field.setValue(attrEntryTokens[2]);
                                    }
                                } else if (name.equals("TO_DAT") && attrEntryTokens.length > 3) {
                                    if (!attrEntryTokens[3].equals("noEndDate")) {
                                        field.setValue(attrEntryTokens[3]);
                                    }
                                }
                            }
                            else
                            {
                                if (log.isDebugEnabled()) {
                                    log.debug("Skipping entry [" + attrEntryTokens
                                            + "] as it does not contain minimum fields (2) required for " + attrName
                                            + " table.....");
                                }
                                return;
                            }
                        }
                        else if(!_isCUASystem){
                            // Without CUA there is no system token, so every index shifts down by
                            // one, as in "ROLE#START#END".
                            if(attrEntryTokens.length >= 1){
                                if (name.equals("AGR_NAME")) {
                                    field.setValue(attrEntryTokens[0]);
                                } else if (name.equals("FROM_DAT") && attrEntryTokens.length > 1) {
                                    if (!attrEntryTokens[1].equals("noStartDate")) {
                                        field.setValue(attrEntryTokens[1]);
                                    }
                                } else if (name.equals("TO_DAT") && attrEntryTokens.length > 2) {
                                    if (!attrEntryTokens[2].equals("noEndDate")) {
                                        field.setValue(attrEntryTokens[2]);
                                    }
                                }
                            }
                            else
                            {
                                if (log.isDebugEnabled()) {
                                    log.debug("Skipping entry [" + attrEntryTokens
                                            + "] as it does not contain minimum fields (1) required for " + attrName
                                            + " table.....");
                                }
                                return;
                            }
                        }
                    } else if("Profiles".equalsIgnoreCase(attrName)){
                        if (_isCUASystem) {
                            if(attrEntryTokens.length >= 2) {
                                if (name.equals("SUBSYSTEM")) {
                                    field.setValue(attrEntryTokens[0]);
                                } else if (name.equals("PROFILE")) {
                                    field.setValue(attrEntryTokens[1]);
                                }
                            }
                            else
                            {
                                if (log.isDebugEnabled()) {
                                    log.debug("Skipping entry [" + attrEntryTokens
                                            + "] as it does not contain minimum fields (2) required for " + attrName
                                            + " table.....");
                                }
                                return;
                            }
                        }
                        else if(!_isCUASystem) {
                            if(attrEntryTokens.length >= 1){
                                if (name.equals("BAPIPROF")) {
                                    field.setValue(attrEntryTokens[0]);
                                }
                            }
                            else
                            {
                                if (log.isDebugEnabled()) {
                                    log.debug("Skipping entry [" + attrEntryTokens
                                            + "] as it does not contain minimum fields (1) required for " + attrName
                                            + " table.....");
                                }
                                return;
                            }
                        }
                    } else if("UCLASSSYS".equalsIgnoreCase(attrName)){
                        // On a non-CUA system a UCLASSSYS row gets no value beyond CONSNUMBER, and
                        // the loop does not return.
                        if (_isCUASystem) {
                            if(attrEntryTokens.length >= 1){
                                if (name.equals("RCVSYSTEM")) {
                                    field.setValue(attrEntryTokens[0]);
                                } else if(name.equals("LIC_TYPE") && attrEntryTokens.length != 1){
                                    field.setValue(attrEntryTokens[1]);
                                }
                            }
                            else
                            {
                                if (log.isDebugEnabled()) {
                                    log.debug("Skipping entry [" + attrEntryTokens
                                            + "] as it does not contain minimum fields (2) required for " + attrName
                                            + " table.....");
                                }
                                return;
                            }
                        }
                    } else {
                        // Any other attribute name ends the method at the first field other than
                        // CONSNUMBER. "User Groups", "Roles", "Profiles" and "UCLASSSYS" ignore
                        // case here, while every other name must match exactly.
                        if (log.isDebugEnabled()) {
                            log.debug("Invalid Attribute ["+attrName+"]");
                        }
                        return;
                    }

                }
            }
        }
    }


}
