package branobex.connector.sm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.Schema;

/*
 * This class sends the handshake and keyword messages to connect:SM
 */
public class Handshake {
	
	private static Log log = LogFactory.getLog(Handshake.class);

	public void handshake(ConnectSM objConnectSM, List<Schema> schemaList) throws Exception{
		int count=1;	
		// The admin group is always empty, so its length field encodes zero.
		String strMSCSAdminGroup="";
		String strMSCSName=objConnectSM.GetMSCSName();
		String strMSCSType=objConnectSM.GetMSCSType();
		String strMSCSAdmin=objConnectSM.GetMSCSAdmin();
		String strReqGenHeader="K";
		String strSIID=SMConstants.GenerateSIID();
		strReqGenHeader=strReqGenHeader+strSIID;
		// The first keyword message always uses sequence 1, and count then carries on through the
		// schema loop.
		strReqGenHeader=strReqGenHeader+SMConstants.ConvertToIntString(count,6);
		count++;
		strReqGenHeader=strReqGenHeader+"OG";
		strReqGenHeader=strReqGenHeader+"S";
		strReqGenHeader=strReqGenHeader+"01";
		strReqGenHeader=strReqGenHeader+"        ";
		strReqGenHeader=strReqGenHeader+"T"+objConnectSM.GetEncryptionType();
		strReqGenHeader=strReqGenHeader+"RS";
		strReqGenHeader=strReqGenHeader+"001";
		
		String strReqRSHeader="00000000";
		strReqRSHeader=strReqRSHeader+SMConstants.ConvertToHexString(strMSCSName.length(),3);
		strReqRSHeader=strReqRSHeader+strMSCSName;
		strReqRSHeader=strReqRSHeader+SMConstants.ConvertToHexString(strMSCSType.length(),3);
		strReqRSHeader=strReqRSHeader+strMSCSType;
		strReqRSHeader=strReqRSHeader+SMConstants.ConvertToHexString(strMSCSAdmin.length(),3);
		strReqRSHeader=strReqRSHeader+strMSCSAdmin;
		strReqRSHeader=strReqRSHeader+SMConstants.ConvertToHexString(strMSCSAdminGroup.length(),3);
		strReqRSHeader=strReqRSHeader+strMSCSAdminGroup;
		strReqRSHeader=strReqRSHeader+"001";
		strReqRSHeader=strReqRSHeader+"1";
		strReqRSHeader=strReqRSHeader+"004";
		strReqRSHeader=strReqRSHeader+"0000000000";
		// audit logging required : 2 bytes
		strReqRSHeader=strReqRSHeader+"007PE2V:02";
		
		// The length field counts its own four characters plus the body. For a 40-character body
		// it carries the value 44.
		strReqGenHeader=strReqGenHeader+SMConstants.ConvertToHexString(4+strReqRSHeader.length(),4);
		strReqGenHeader=strReqGenHeader+strReqRSHeader;
		// The leading "a " is not counted. The eight-digit hex length covers only the general
		// header and its body.
		String strReq="a "+SMConstants.ConvertToHexString(strReqGenHeader.length(), 8)+strReqGenHeader;
		objConnectSM.Send(strReq);
		String strResponse=objConnectSM.Receive();
		String strTemp="T"+objConnectSM.GetEncryptionType()+"CC";
		// Responses that do not carry the confirmation record for this encryption type are
		// discarded. The loop ends only on a match or when Receive throws.
		while(!strResponse.contains(strTemp)) {
			strResponse=objConnectSM.Receive();
		}
		
		for(Schema schemaObj :schemaList){
			strReqGenHeader="K";
			strReqGenHeader=strReqGenHeader+strSIID;
			// Each schema message takes the next sequence value after the start message.
			strReqGenHeader=strReqGenHeader+SMConstants.ConvertToHexString(count,6);
			count++;
			strReqGenHeader=strReqGenHeader+"OG";
			strReqGenHeader=strReqGenHeader+"S";
			strReqGenHeader=strReqGenHeader+"01";
			strReqGenHeader=strReqGenHeader+"        ";
			strReqGenHeader=strReqGenHeader+"T"+objConnectSM.GetEncryptionType();
			strReqGenHeader=strReqGenHeader+"AR";
			strReqGenHeader=strReqGenHeader+"001";
			
			strReqRSHeader="00000000";
			strReqRSHeader=strReqRSHeader+SMConstants.ConvertToHexString(strMSCSType.length(),3);
			strReqRSHeader=strReqRSHeader+strMSCSType;
			String type = schemaObj.getObjectType();
			// Only account and group add a record code here. Any other object type is sent with no
			// code between the type name and the keyword count.
			if(type.equalsIgnoreCase("account")){
				strReqRSHeader=strReqRSHeader+"AA";
			}else if(type.equalsIgnoreCase("group")){
				strReqRSHeader=strReqRSHeader+"AB";
			}
			List<String> keywords = schemaObj.getAttributeInternalOrNames();
			int size = keywords.size();
			// The keyword count is written as three hex digits ahead of the keyword blocks.
			strReqRSHeader=strReqRSHeader+SMConstants.ConvertToHexString(size,3);
			for(int i=0;i<size;i++){
				boolean multi = schemaObj.isMultiValued(keywords.get(i));
				if(multi){
					// 1B marks a multi-valued keyword and 1A a single-valued one. The "2" that
					// follows is the logical operator, and then comes a two-digit hex name length.
					strReqRSHeader=strReqRSHeader+"1B";
				}else{
					strReqRSHeader=strReqRSHeader+"1A";
				}
				strReqRSHeader=strReqRSHeader+"2";
				strReqRSHeader=strReqRSHeader+SMConstants.ConvertToHexString(keywords.get(i).length(), 2);
				strReqRSHeader=strReqRSHeader+keywords.get(i);
			}
			
			strReqGenHeader=strReqGenHeader+SMConstants.ConvertToHexString(4+strReqRSHeader.length(),4);
			strReqGenHeader=strReqGenHeader+strReqRSHeader;
			strReq="a "+SMConstants.ConvertToHexString(strReqGenHeader.length(), 8)+strReqGenHeader;
			objConnectSM.Send(strReq);
			strResponse=objConnectSM.Receive();
			strTemp="T"+objConnectSM.GetEncryptionType()+"AR";
			// This waits for the AR reply for this schema before the next schema's message is
			// sent, which keeps requests and replies in step.
			while(!strResponse.contains(strTemp)) {
				strResponse=objConnectSM.Receive();
			}
		}
		
		/* The below method adds default mandatory connection keywords */
		addDefConnectionKeywords(objConnectSM,count,strSIID,strMSCSType);
		count++;
		//After finished sending all the keywords you must end the transaction
		SMConstants.endTransaction(objConnectSM,"K",strSIID,count);
	}
	
	/**
	 * seqNo and strSIID are per-instance state shared by startService, setInterestingKeywords and
	 * entTransaction. startService sets the SIID, and every later message on this instance reuses
	 * it, so startService must run first.
	 */
	int seqNo = 1;
	String strSIID = "";
	
	/*
	 * This method sends start_of_service SMIP messages
	 *  
	 * Threads which have init operation will get allocated a 
	 * single connection objects.
	 * We need to keep the SIID which is generated by the init 
	 * operation to be used in this operation and get the same 
	 * across the calls.
	 * SeqNo will keep increasing along with SIID for all the 
     * subsequent calls to SM. This will be needed when we are 
     * sending get, set, update and so on.  
	 */
	public void startService(Application app,ConnectSM objConnectSM) throws Exception {
		try{
			StringBuffer msg = null;
			strSIID = SMConstants.GenerateSIID();
			msg = createCommonAndApplicationHeader("interesting_keywords", strSIID, seqNo, false, "start_of_service", 1,objConnectSM);
			
			if(msg == null){
				log.error("ThreadId: "+Thread.currentThread().getId()+" Failed to perform setInterestingKeywords");
				return;
			}
			
			// The sequence number only advances after a header was built, so a failed header build
			// leaves seqNo unchanged and sends nothing.
			++seqNo;
			
			msg.append(createRSSHeader(app,objConnectSM,"start_service",null));
			
			StringBuffer msgToSend = new StringBuffer("a ");
			msgToSend.append(SMConstants.ConvertToHexString(msg.length(), 8));
			msgToSend.append(msg);
			
			objConnectSM.Send(msgToSend.toString());
			String strResponse = objConnectSM.Receive();
			String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
			while (!strResponse.contains(strTemp)) {
				strResponse = objConnectSM.Receive();
			}
		}catch(IOException e){
			// Errors are logged and rethrown unchanged, so the caller still sees the original
			// exception type.
			if(log.isErrorEnabled())
				log.error("IOExcpetion in startService:"+e.getMessage(),e);
			throw e;
		}catch(Exception e){
			if(log.isErrorEnabled())
				log.error("Exception in startService:"+e.getMessage(),e);
			throw e;
		}
	}
	
	/*
	 * This method sends interesting_keywords SMIP messages
	 * 
	 * Threads which have init operation will get allocated a 
	 * single connection objects.
	 * We need to keep the SIID which is generated by the init 
	 * operation to be used in this operation and get the same 
	 * across the calls.
	 * SeqNo will keep increasing along with SIID for all the 
     * subsequent calls to SM. This will be needed when we are 
     * sending get, set, update and so on.  
	 */
	public boolean setInterestingKeywords(Application app,ConnectSM objConnectSM) throws Exception {
		long ThreadId = Thread.currentThread().getId();
		
		if(log.isTraceEnabled())
			log.trace("ThreadId: "+ThreadId+" Setting intersting keywords");
		
		// The application's own schema list is extended in place with four placeholder schemas so
		// that container, resource, ace and connection keywords are sent after the real schemas;
		// the finally block removes them again on success, on the early false return and on
		// exceptions.
		List<Schema> schemaList = app.getSchemas();
		
		Schema tmpSchema  = new Schema("container","container");
		schemaList.add(tmpSchema);
		
		Schema tmpSchemaForResource = new Schema("resource","resource");
		schemaList.add(tmpSchemaForResource);
		
		Schema tmpSchemaForAce = new Schema("ace","ace");
		schemaList.add(tmpSchemaForAce);
		
		Schema tmpSchemaForConnection = new Schema("connection","connection");
		schemaList.add(tmpSchemaForConnection);
		
		try{
			StringBuffer msg = null;
			StringBuffer msgToSend = null;
			String strResponse = null;
			String strTemp = null;
			
			for(Schema schemaObj :schemaList){
				msg = null;
				msg = createCommonAndApplicationHeader("interesting_keywords", strSIID, seqNo, false, "interesting_keywords", 1, objConnectSM);
	
				if(msg == null){
					if(log.isErrorEnabled())
						log.error("ThreadId: "+ThreadId+" Failed to perform setInterestingKeywords");
					// Only an unmapped service or operation reaches this point. The placeholder
					// schemas are still removed by the finally block.
					return false;
				}
				
				// Each schema consumes one sequence number. A false return part way through leaves
				// seqNo already advanced for the schemas that were sent.
				++seqNo;
				
				msg.append(createRSSHeader(app, objConnectSM, "interesting_keyword",schemaObj));
	
				msgToSend = null;
				msgToSend = new StringBuffer("a ");
				msgToSend.append(SMConstants.ConvertToHexString(msg.length(), 8));
				msgToSend.append(msg);
				
				objConnectSM.Send(msgToSend.toString());
				strResponse = objConnectSM.Receive();
				strTemp = "T" + objConnectSM.GetEncryptionType() + "AR";
				while (!strResponse.contains(strTemp)) {
					strResponse = objConnectSM.Receive();
				}
			}
		}catch(Exception e){
			if(log.isErrorEnabled())
				log.error("ThreadId: "+ThreadId+" "+e.getMessage(),e);
			throw e;
		} finally {
			// Removal targets the exact instances added above, so the list returns to the contents
			// the application held before the call.
			schemaList.remove(tmpSchema);
			schemaList.remove(tmpSchemaForResource);
			schemaList.remove(tmpSchemaForAce);
			schemaList.remove(tmpSchemaForConnection);
		}
		
		return true;
	}
	
	/*
	 * This method sends end_of_service messages
	 * 
	 * This should be the last messages which the Provisioing engine will send
	 * to connect:SM requesting to terminate the current connection.
	 * The handshake is broken and the current connection will be terminated.
	 *
	 * SeqNo will keep increasing along with SIID for all the 
     * subsequent calls to SM. This will be needed when we are 
     * sending get, set, update and so on. 
	 */
	void entTransaction(ConnectSM objConnectSM) throws IOException {
		try {
			// end_of_service reuses the current seqNo without advancing it.
			SMConstants.endTransaction(objConnectSM, "K", strSIID, seqNo);
		}catch(IOException e){
			if(log.isErrorEnabled())
				log.error("ThreadId: "+Thread.currentThread().getId()+" IOExcpetion in entTransaction:"+e.getMessage(),e);
			throw e;
		}
	}
	
	/*
	 * Each message send to CA must have header sections which needs to indicate 
	 * the Record id, SIID, sequence number and other details. 
	 * The header section of the messages is called CommonHeader. 
	 * The CommonHeader section remains the same for the all the transaction 
	 * happening over a given connection. 
	 */
	private StringBuffer createCommonAndApplicationHeader(String service, String SIID, int seqNo, boolean isLastMsg, String operation, int noOfMessages,ConnectSM objConnectSM){
		String serviceType = null;
		
		if((serviceType = getServiceType(service)) == null){
			if(log.isDebugEnabled())
				log.debug("ThreadId: "+Thread.currentThread().getId()+" Unsupported Service :-"+service);
			return null;
		}
		
		StringBuffer strReqGenHeader = new StringBuffer(serviceType);
		strReqGenHeader.append(SIID); //<ServiceInstanceIdentifier>
		strReqGenHeader.append(SMConstants.ConvertToIntString(seqNo, 6));
		strReqGenHeader.append("OG"); //<Directionality>
		strReqGenHeader.append("S"); //<SMIP Message Format>
		strReqGenHeader.append("01"); //<Product>
		// The handler name fills the same eight-character slot that handshake() pads with spaces.
		strReqGenHeader.append("SAILPOIN"); //<Handler Name> "SAILPOIN"
		if(isLastMsg)
			strReqGenHeader.append("L"); //<Header Status>
		else
			strReqGenHeader.append("T"); //<Header Status>
		strReqGenHeader.append(objConnectSM.GetEncryptionType()); //<Encryption Type>
		String msgRecType = getMsgRecordType(operation);
		if(msgRecType == null){
			if(log.isErrorEnabled())
				log.error("ThreadId: "+Thread.currentThread().getId()+" Unsupported operation :-"+operation);
			strReqGenHeader = null;
			return null;
		}
		
		strReqGenHeader.append(msgRecType); //<Record Type>, Change it according to the operation

		// An end_of_service (FF) header carries no record count. Every other record type gets a
		// three-digit count.
		if (!msgRecType.equals("FF"))
			strReqGenHeader.append(SMConstants.ConvertToIntString(noOfMessages, 3)); //<Number of Records>

		return strReqGenHeader;
	}
	
	/*
	 * This is another part of the messages which is sent to CA side.
	 * This section has the required details which needs to be sent to CA
	 * for processing. 
	 */
	private String createRSSHeader(Application app,ConnectSM objConnectSM,String msgType,Schema schemaObj){
		StringBuffer rssHeader = null;
		
		if("start_service".equalsIgnoreCase(msgType)){
			String startServiceMsg = createStartServiceMsg(objConnectSM);
			// The body is prefixed by a four-digit hex length that includes those four characters.
			rssHeader = new StringBuffer(SMConstants.ConvertToHexString(4+startServiceMsg.length(), 4));
			rssHeader.append(startServiceMsg);
		}else if("end_service".equalsIgnoreCase(msgType) || 
				"confirm".equalsIgnoreCase(msgType) ||
				"request".equalsIgnoreCase(msgType)){
			
		}else if("interesting_keyword".equalsIgnoreCase(msgType)){
			String startServiceMsg = createInterestingKwdMsg(app, objConnectSM, schemaObj);
			rssHeader = new StringBuffer(SMConstants.ConvertToHexString(4+startServiceMsg.length(), 4));
			rssHeader.append(startServiceMsg);
		}else if("start_download".equalsIgnoreCase(msgType) || 
				"end_download".equalsIgnoreCase(msgType)){
			
		}
		
		return rssHeader.toString();
	}
	
	private String createStartServiceMsg(ConnectSM objConnectSM){
		StringBuffer startServMsg = new StringBuffer();
		
		// Only a charset that is exactly "UTF-8" after trimming selects UTF8. The comparison is
		// case-sensitive, so "utf-8", null or anything else sends 0000.
		if (objConnectSM.getCharset() != null
				&& !"".equals(objConnectSM.getCharset().trim())
				&& "UTF-8".equals(objConnectSM.getCharset().trim())) {
			startServMsg.append("UTF8");
		} else {
			startServMsg.append("0000");
		}
		startServMsg.append("0000"); //defaultLang
		
		String strMSCSAdminGroup="";
		String strMSCSName=objConnectSM.GetMSCSName();
		String strMSCSType=objConnectSM.GetMSCSType();
		String strMSCSAdmin=objConnectSM.GetMSCSAdmin();
		
		startServMsg.append(SMConstants.ConvertToHexString(strMSCSName.length(),3));
		startServMsg.append(strMSCSName);
		startServMsg.append(SMConstants.ConvertToHexString(strMSCSType.length(),3));
		startServMsg.append(strMSCSType);
		startServMsg.append(SMConstants.ConvertToHexString(strMSCSAdmin.length(),3));
		startServMsg.append(strMSCSAdmin);
		startServMsg.append(SMConstants.ConvertToHexString(strMSCSAdminGroup.length(),3));
		startServMsg.append(strMSCSAdminGroup);
		startServMsg.append("001");
		startServMsg.append("1");
		startServMsg.append("004");
		startServMsg.append("0000000000");
		// audit logging field is left out when one phase aggregation is disabled
		if (!objConnectSM.disableOnePhaseAggregation) {
			startServMsg.append("007PE2V:02");
		}
		return startServMsg.toString();
	}
	
	private String createInterestingKwdMsg(Application app,ConnectSM objConnectSM,Schema schemaObj){
		StringBuffer intKeywordMsg = new StringBuffer("00000000");//00000000,1stpart fixed section 00000000
		//TODO what MscsType?is it CA endpoint?get it from appli?[Mscstype from appli]
		String strMSCSType=(String)app.getAttributeValue("MscsType");
		intKeywordMsg.append(SMConstants.ConvertToHexString(strMSCSType.length(),3));
		intKeywordMsg.append(strMSCSType);
		
		int size = 0;
		HashMap<String, KeywordDefinition> keywords = null;
		String type = null;
		// A null schemaObj leaves type null, and the next line then throws. A type outside the six
		// handled here leaves keywords null, and addKeywordsToMsg then throws.
		if(schemaObj != null)
			type = schemaObj.getObjectType();
		if(type.equalsIgnoreCase("account")){
			intKeywordMsg.append("AA");
			keywords = buildAccountKeywordList(app,objConnectSM,schemaObj);
			size = keywords.size();
		}else if(type.equalsIgnoreCase("group")){
			intKeywordMsg.append("AB");
			keywords = buildGroupKeywordList(app,objConnectSM,schemaObj);
			size = keywords.size();
		}else if(type.equalsIgnoreCase("container")){
			intKeywordMsg.append("AH");
			keywords = buildContainerKeywordList(app,objConnectSM,schemaObj);
			size = keywords.size();
		}else if(type.equalsIgnoreCase("connection")){
			intKeywordMsg.append("AC");
			keywords = buildConnectionKeywordList(app,objConnectSM,schemaObj);
			size = keywords.size();
		}else if(type.equalsIgnoreCase("resource")){
			intKeywordMsg.append("UD");
			keywords = buildResourceKeywordList(app,objConnectSM,schemaObj);
			size = keywords.size();
		}else if(type.equalsIgnoreCase("ace")){
			intKeywordMsg.append("AG");
			keywords = buildAceKeywordList(app,objConnectSM,schemaObj);
			size = keywords.size();
		}

		// size is the number of distinct keyword names, because the map keeps one entry per name.
		intKeywordMsg.append(SMConstants.ConvertToHexString(size,3));
		intKeywordMsg.append(addKeywordsToMsg(keywords));
		
		return intKeywordMsg.toString();
	}
	
	/**
	 * keywordType "structured" is written as 00 whatever isMultivalued holds. "predefined" is
	 * written as 1A or 1B depending on isMultivalued.
	 */
	protected class KeywordDefinition {
		public String nativeObjectType;
		public String keywordType;
		public boolean isMultivalued;
		
		public KeywordDefinition() {
			nativeObjectType=null;
			keywordType=null;
			isMultivalued=false;
		}
		public KeywordDefinition(String nativeType,String keyType, boolean multivalued) {
			nativeObjectType=nativeType;
			keywordType=keyType;
			isMultivalued=multivalued;
		}
	}

	/**
	 * Order matters. Hard-coded names go in first as structured. Special attributes then overwrite
	 * any name they share, which makes it predefined. Schema attributes are added only when the
	 * name is still absent.
	 */
	private HashMap<String,KeywordDefinition> buildAccountKeywordList(Application app,ConnectSM objConnectSM, Schema schemaObj) {
		HashMap<String,KeywordDefinition> keyList = new HashMap<String,KeywordDefinition>();
 
		//hard coded keywords
		String[] accSKey = {"USER_ID","USER_OE_PR","UG_DEF","USER_PWD","PWD_LIFE","USER_STA"};
		for (String key : accSKey) {
			keyList.put(key,new KeywordDefinition("account","structured",false));
		}
		
		// Special/user defined account attributes
		HashMap<String,String> splKeyList = (HashMap<String,String>)app.getAttributeValue("splAccountAttributes");
		Iterator<Entry<String, String>> it = null;
		if (splKeyList != null)
			it = splKeyList.entrySet().iterator();
		while (it!=null && it.hasNext()) {
			Entry<String, String> splKey = it.next();	
			// Boolean.parseBoolean yields true only for "true" in any case. Null or any other text
			// is single-valued.
			keyList.put(splKey.getKey(),new KeywordDefinition("account","predefined",Boolean.parseBoolean(splKey.getValue())));
		}

		// Current account schema object attributes
		List<String> keywords = schemaObj.getAttributeInternalOrNames();
		for(int i=0;i<keywords.size();i++){
			if (!keyList.containsKey(keywords.get(i))) {
				boolean isMulti = schemaObj.isMultiValued(keywords.get(i));
				keyList.put(keywords.get(i),new KeywordDefinition("account","predefined",isMulti));
			}
		} 
		
		return keyList;
	}

	/**
	 * Special container attributes never replace OE_ID or OE_PR. Because they are stored as
	 * structured, their multi-valued flag does not affect the message.
	 */
	private HashMap<String,KeywordDefinition> buildContainerKeywordList(Application app,ConnectSM objConnectSM, Schema schemaObj) {
		HashMap<String,KeywordDefinition> keyList = new HashMap<String,KeywordDefinition>();
 
		//hard coded keywords
		//TODO whether OE_PR should be added? If it is an and apparently in message
		String[] conSKey = {"OE_ID","OE_PR"};
		for (String key : conSKey) {
			keyList.put(key,new KeywordDefinition("container","structured",false));
		}
		
		//auto-added OE_ID and OE_PR, do not add here again
		//additional keywords which are added by user
		Map<String,String> containerKwds = (Map<String,String>)app.getAttributeValue("splContainerAttributes");
		if (containerKwds != null) {
			Set<String> keys = containerKwds.keySet();
			Iterator<String> it = keys.iterator();
			while(it.hasNext()){
				String key = it.next();	
				if (!keyList.containsKey(key)) {
					keyList.put(key,new KeywordDefinition("container","structured",Boolean.parseBoolean(containerKwds.get(key))));
				}
			}
		}
    
		return keyList;
	}

	/**
	 * Same merge order as the account list: structured defaults, then special attributes
	 * overriding, then schema attributes only where absent.
	 */
	private HashMap<String,KeywordDefinition> buildGroupKeywordList(Application app,ConnectSM objConnectSM, Schema schemaObj) { 
		HashMap<String,KeywordDefinition> keyList = new HashMap<String,KeywordDefinition>();
                 
		//hard coded keywords
		String[] accSKey = {"GROUP_ID","GROUP_OE_PR","GROUP_PR"};
		for (String key : accSKey) {
			keyList.put(key,new KeywordDefinition("group","structured",false));
		}
		
		// Special/user defined group attributes
		HashMap<String,String> splKeyList = (HashMap<String,String>)app.getAttributeValue("splGroupAttributes");
		Iterator<Entry<String, String>> it = null;
		if (splKeyList != null)
			it = splKeyList.entrySet().iterator();
		while (it!=null && it.hasNext()) {
			Entry<String, String> splKey = it.next();	 
			keyList.put(splKey.getKey(),new KeywordDefinition("group","predefined",Boolean.parseBoolean(splKey.getValue())));
		}

		// Current group schema object attributes
		List<String> keywords = schemaObj.getAttributeInternalOrNames();
		for(int i=0;i<keywords.size();i++){
			if (!keyList.containsKey(keywords.get(i))) {
				boolean isMulti = schemaObj.isMultiValued(keywords.get(i));
				keyList.put(keywords.get(i),new KeywordDefinition("group","predefined",isMulti));
			}
		} 

		return keyList;
	} 

	/**
	 * The schema is not consulted. Only the fixed names and the splConnectionAttributes entries
	 * are sent.
	 */
	private HashMap<String,KeywordDefinition> buildConnectionKeywordList(Application app,ConnectSM objConnectSM, Schema schemaObj) {
		HashMap<String,KeywordDefinition> keyList = new HashMap<String,KeywordDefinition>();
		
		String[] accSKey = {"USER_ID","GROUP_ID","U2UG_MSC","U2UG_ATR","U2UG_DEFUG"};
		for (String key : accSKey) {
			keyList.put(key,new KeywordDefinition("connection","structured",false));
		}
		
		
		HashMap<String,String> splKeyList = (HashMap<String,String>)app.getAttributeValue("splConnectionAttributes");
		Iterator<Entry<String, String>> it = null;
		if (splKeyList != null) {
			if(log.isTraceEnabled())
				log.trace("splConnectionAttributes "+splKeyList);
			it = splKeyList.entrySet().iterator();
		}
		while (it!=null && it.hasNext()) {
			Entry<String,String> splKey = it.next();
			String connKey = splKey.getKey();
			// The CONNECTION_OWNER attribute is sent under the keyword name OWNER. It is added
			// alongside the structured defaults rather than replacing any of them.
			if (connKey.equals("CONNECTION_OWNER"))
				keyList.put("OWNER",new KeywordDefinition("connection","predefined",Boolean.parseBoolean(splKey.getValue())));
			else
				keyList.put(connKey,new KeywordDefinition("connection","predefined",Boolean.parseBoolean(splKey.getValue())));
		}
		
		return keyList;
	}

	/**
	 * The schema is not consulted. Special attributes overwrite a fixed name they share.
	 */
	private HashMap<String,KeywordDefinition> buildResourceKeywordList(Application app,ConnectSM objConnectSM, Schema schemaObj) {
		HashMap<String,KeywordDefinition> keyList = new HashMap<String,KeywordDefinition>();
 
		String[] accSKey = {"RES_ID","RES_TYP","RES_OE_PR"};
		for (String key : accSKey) {
			keyList.put(key,new KeywordDefinition("resource","structured",false));
		}
		
		HashMap<String,String> splKeyList = (HashMap<String,String>)app.getAttributeValue("splResourceAttributes");
		Iterator<Entry<String, String>> it = null;
		if (splKeyList != null) {
			if (log.isDebugEnabled())
				log.debug("splResourceAttributes " + splKeyList);
			it = splKeyList.entrySet().iterator();
		}
		while (it != null && it.hasNext()) {
			Entry<String, String> splKey = it.next();
			keyList.put(splKey.getKey(),new KeywordDefinition("resource", "predefined", Boolean.parseBoolean(splKey.getValue())));
		}
		  
		return keyList;
	}
	
	/**
	 * The schema is not consulted. Special attributes overwrite a fixed name they share.
	 */
	private HashMap<String,KeywordDefinition> buildAceKeywordList(Application app,ConnectSM objConnectSM, Schema schemaObj) {
		HashMap<String,KeywordDefinition> keyList = new HashMap<String,KeywordDefinition>();
		
		String[] accSKey = {"ACE_TYPE","ACE_UG","ACE_USR","ACE_OE","ACE_ATTR","ACE_PLCE"};
		for (String key : accSKey) {
			keyList.put(key,new KeywordDefinition("ace","structured",false));
		}
		
		HashMap<String,String> splKeyList = (HashMap<String,String>)app.getAttributeValue("splAceAttributes");
		Iterator<Entry<String, String>> it = null;
		if (splKeyList != null) {
			if(log.isTraceEnabled())
				log.trace("splAceAttributes "+splKeyList);
			it = splKeyList.entrySet().iterator();
		}
		while (it!=null && it.hasNext()) {
			Entry<String, String> splKey = it.next();
			keyList.put(splKey.getKey(),new KeywordDefinition("ace","predefined",Boolean.parseBoolean(splKey.getValue())));
		}
		
		return keyList;
	}
	
	/**
	 * Keywords come out in HashMap iteration order, not insertion order. Each block is type code,
	 * operator "2", two-digit hex name length, then the name, so USER_ID as structured gives 00,
	 * 2, a length of 7, then USER_ID.
	 */
	private String addKeywordsToMsg(HashMap<String,KeywordDefinition> keyList){
		StringBuffer addinfoKeys = new StringBuffer();
		Iterator<Entry<String, KeywordDefinition>> it = keyList.entrySet().iterator();
		String key = null;
		KeywordDefinition keyDef = null;
		while (it!=null && it.hasNext()) {
			Entry<String, KeywordDefinition> pair = it.next();
			key = pair.getKey();
			keyDef = pair.getValue();
			
			//<Keyword Type>
			//TODO need to check totypes of multi?
			//TODO check whether predefined or structured needs to write
			//TODO check header status message have field? 
			//(dev sys client queries: 00001AA00320USER_USN_GA_APPL_ID001A200100020068PWD_HIS_COUNT000001420071)
			if (keyDef.keywordType.equalsIgnoreCase("structured")) {
				addinfoKeys.append("00");
			} else if (keyDef.keywordType.equalsIgnoreCase("predefined")) {
				if (!keyDef.isMultivalued) {
					addinfoKeys.append("1A");
				} else {
					addinfoKeys.append("1B");
				}
			}
			
			//<Logical Operator>
			//<Keyword Name Length>[<Keyword Name>]
			addinfoKeys.append(SMConstants.ConvertToHexString(2, 1));
			addinfoKeys.append(SMConstants.ConvertToHexString(key.length(), 2));
			addinfoKeys.append(key);
		}
		
		return addinfoKeys.toString();
	}
		
	/*
    * The numeric code that represents an SMConstants that is handled entirely 
    * by the execution/mapping software provided with connect:SM for IBM z/OS 
    * Security Server (RACF) or an emulator such as Shadow-Security.IDM is 
    * shown below: 
    * D - download
    * T - set (update)
    * F - get
    * K - keyword
    * U - update (update some record in CA Endpoint)
    * S - Handshake
    * A - administrator
    * 
    * But we are using the keyword to find out the service type hence returning the service type
    * here will not be an issue. 
    */
	private String getServiceType(String operation){ 
		if("download".equals(operation.toLowerCase())){
			return "D";
		}
		else if("set".equals(operation.toLowerCase())){
			return "T";
		}
		else if("get".equals(operation.toLowerCase())){
			return "F";
		}
		else if("interesting_keywords".equals(operation.toLowerCase())){
			return "K";
		}
		else if("update".equals(operation.toLowerCase())){
			return "U";
		}
		else if("handshake".equals(operation.toLowerCase())){
			return "S";
		}
		else if("administrator".equals(operation.toLowerCase())){
			return "A";
		}
		else if("global_sync".equals(operation.toLowerCase())){
			return null;
		}
		
		return null;
	}
	
	/**
	 * Matching ignores case. A null or unknown operation returns null, and the header builder then
	 * returns null without sending.
	 */
	private String getMsgRecordType(String operation){
		if("adduser".equalsIgnoreCase(operation)){
			return "AA";
		}
		else if("deluser".equalsIgnoreCase(operation)){
			return "DA"; 
		}
		else if("upduser".equalsIgnoreCase(operation)){
			return "UA";
		}
		else if("gtusers".equalsIgnoreCase(operation)){
			return "IA";
		}
		else if("getug".equalsIgnoreCase(operation)){
			return "IB";
		}
		else if("gtug2uc".equalsIgnoreCase(operation)){
			return "IC";
		}
		else if("addu2ug".equalsIgnoreCase(operation)){
			return "AC";
		}
		else if("delu2ug".equalsIgnoreCase(operation)){
			return "DC";
		}
		else if("updu2ug".equalsIgnoreCase(operation)){
			return "UC";
		}
		else if("confirmation".equalsIgnoreCase(operation)){ // TODO Need to check what this operation is
			return "CC"; 
		}
		else if("start_of_service".equalsIgnoreCase(operation)){
			return "RS";
		}
		else if("end_of_service".equalsIgnoreCase(operation)){
			return "FF";
		}
		else if("interesting_keywords".equalsIgnoreCase(operation)){
			return "AR";
		}
		else if("platform_general_details".equalsIgnoreCase(operation)){ // This will give you the CA build details
			return "IV";
		}
		else if("add_admin".equalsIgnoreCase(operation)){ // TODO Need to check what this operation is
			return "AT";
		}
		else if("del_admin".equalsIgnoreCase(operation)){ // TODO Need to check what this operation is
			return "DT";
		}
		else if("upd_admin".equalsIgnoreCase(operation)){ // TODO Need to check what this operation is
			return "UT";
		}
		else if("start_download".equalsIgnoreCase(operation)){
			return "PS";
		}
		else if("end_download".equalsIgnoreCase(operation)){
			return "PF";
		}
		else if("interesting_oes".equalsIgnoreCase(operation)){
			return "AW";
		}
		else if("interesting_groups".equalsIgnoreCase(operation)){
			return "AX";
		}
		else if("interesting_users".equalsIgnoreCase(operation)){
			return "AY";
		}
		else if("interesting_def_groups".equalsIgnoreCase(operation)){
			return "AZ";
		}
		
		return null;
	}
	
	/**
	 * count is a copy, so the increment here is not seen by handshake(). The caller advances its
	 * own count before endTransaction.
	 */
	private void addDefConnectionKeywords(ConnectSM objConnectSM, int count, String strSIID,String strMSCSType) throws Exception {
		String strReqGenHeader="K";
		strReqGenHeader=strReqGenHeader+strSIID;
		strReqGenHeader=strReqGenHeader+SMConstants.ConvertToHexString(count,6);
		count++;
		strReqGenHeader=strReqGenHeader+"OG";
		strReqGenHeader=strReqGenHeader+"S";
		strReqGenHeader=strReqGenHeader+"01";
		strReqGenHeader=strReqGenHeader+"SAILPOIN";
		strReqGenHeader=strReqGenHeader+"T"+objConnectSM.GetEncryptionType();
		strReqGenHeader=strReqGenHeader+"AR";
		strReqGenHeader=strReqGenHeader+"001";
		
		String strReqRSHeader=null;
		strReqRSHeader="00000000";
		strReqRSHeader=strReqRSHeader+SMConstants.ConvertToHexString(strMSCSType.length(),3);
		strReqRSHeader=strReqRSHeader+strMSCSType;

		strReqRSHeader=strReqRSHeader+"AC";
		// The declared keyword count of 4 must equal the number of keyword blocks appended below.
		// Adding or removing a block means changing this number.
		strReqRSHeader=strReqRSHeader+SMConstants.ConvertToHexString(4,3);
		String keyword = null;
		keyword = "USER_ID";
		strReqRSHeader=strReqRSHeader+"00";
		strReqRSHeader=strReqRSHeader+"2";
		strReqRSHeader=strReqRSHeader+SMConstants.ConvertToHexString(keyword.length(), 2);
		strReqRSHeader=strReqRSHeader+keyword;
			
		keyword = "GROUP_ID";
		strReqRSHeader=strReqRSHeader+"00";
		strReqRSHeader=strReqRSHeader+"2";
		strReqRSHeader=strReqRSHeader+SMConstants.ConvertToHexString(keyword.length(), 2);
		strReqRSHeader=strReqRSHeader+keyword;

		keyword = "U2UG_MSC";
		strReqRSHeader=strReqRSHeader+"00";
		strReqRSHeader=strReqRSHeader+"2";
		strReqRSHeader=strReqRSHeader+SMConstants.ConvertToHexString(keyword.length(), 2);
		strReqRSHeader=strReqRSHeader+keyword;

		keyword = "U2UG_ATR";
		strReqRSHeader=strReqRSHeader+"00";
		strReqRSHeader=strReqRSHeader+"2";
		strReqRSHeader=strReqRSHeader+SMConstants.ConvertToHexString(keyword.length(), 2);
		strReqRSHeader=strReqRSHeader+keyword;

		strReqGenHeader=strReqGenHeader+SMConstants.ConvertToHexString(4+strReqRSHeader.length(),4);
		strReqGenHeader=strReqGenHeader+strReqRSHeader;
		
		String strReq="a "+SMConstants.ConvertToHexString(strReqGenHeader.length(), 8)+strReqGenHeader;
		objConnectSM.Send(strReq);
		String strResponse=objConnectSM.Receive();
		String strTemp="T"+objConnectSM.GetEncryptionType()+"AR";
		while(!strResponse.contains(strTemp)) {
			strResponse=objConnectSM.Receive();
		}
	}
}
