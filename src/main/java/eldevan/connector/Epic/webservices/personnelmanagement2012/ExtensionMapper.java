/*
 * Resolves an XML schema type, given as a namespace URI and a local type name, to the data-binding
 * class that can read it, and returns the object that class's Factory.parse builds from the
 * supplied XMLStreamReader. The one method holds no state and walks a fixed chain of if checks in
 * source order. The first check whose namespace and name both match hands the reader to that
 * factory and returns at once. The chain covers requests, responses, records and array wrappers
 * from several yearly service namespaces, plus a fault type and the serialization primitives
 * duration, char and guid. A pair that no check matches ends in an Apache Axis2 ADBException.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2012;

import javax.xml.stream.XMLStreamReader;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.FaultType;
import eldevan.connector.Epic.webservices.personnelmanagement2013.PersonnelManagementSetDutchNameResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2013.SetDutchNameRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfAvailableTemplateSetup;
import eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfAvailableTemplateSetupOut;
import eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfEmployeeDemographics;
import eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetup;
import eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetupOut;
import eldevan.connector.Epic.webservices.personnelmanagement2014.CreateUser2Request;
import eldevan.connector.Epic.webservices.personnelmanagement2014.EmployeeDemographics;
import eldevan.connector.Epic.webservices.personnelmanagement2014.LinkedTemplatesConfig;
import eldevan.connector.Epic.webservices.personnelmanagement2014.LinkedTemplatesConfigOut;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonName;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementCreateUser2Response;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementUpdateUser2Response;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementViewUser2Response;
import eldevan.connector.Epic.webservices.personnelmanagement2014.UpdateUser2Request;
import eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementSetReportSelectionCriteriaResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementViewCurrentReportSelectionCriteriaResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2015.SetReportSelectionCriteriaRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2015.ViewCurrentReportSelectionCriteriaRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2016.MultiStringIn;
import eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementUpdateCommunityUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementUpdateLoginDepartmentsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementUpdateUserGroupsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementViewCommunityUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementViewLoginDepartmentsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementViewUserGroupsResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2016.UpdateCommunityUserRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2016.UpdateLoginDepartmentsRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2016.UpdateUserGroupsRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewCommunityUserRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewLoginDepartmentsRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2016.ViewUserGroupsRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2017.GetUserPagerIDRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementGetUserPagerIDResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementSetUserPagerIDResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementUpdateAuthorizedServiceAreasResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementUpdateBIDefaultUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementUpdateFacilityDepartmentListResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementViewAuthorizedServiceAreasResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementViewBIDefaultUserResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementViewFacilityDepartmentListResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2017.SetUserPagerIDRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2017.UpdateAuthorizedServiceAreasRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2017.UpdateBIDefaultUserRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2017.UpdateFacilityDepartmentListRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2017.ViewAuthorizedServiceAreasRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2017.ViewBIDefaultUserRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2017.ViewFacilityDepartmentListRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2018.DeleteAll2FATokensRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2018.PersonnelManagementDeleteAll2FATokensResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2018.PersonnelManagementSet2FATempPasscodeResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2018.PersonnelManagementSet2FATokenResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2018.Set2FATempPasscodeRequest;
import eldevan.connector.Epic.webservices.personnelmanagement2018.Set2FATokenRequest;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization.Duration;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization.Guid;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization._char;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring;

import org.apache.axis2.databinding.ADBException;

/**
 * The class has only a static method and no fields, so callers use it without an instance and no
 * call can affect another through shared state.
 */
public class ExtensionMapper {

	/**
	 * Each comparison calls equals on the string literal, with the argument passed in, so a null
	 * namespaceURI or typeName never throws NullPointerException here; it simply matches nothing
	 * and falls through to the exception at the end. The result is typed Object, so the caller
	 * must cast it to the class it expects. Any exception raised by a Factory.parse call passes
	 * out unchanged through the throws clause.
	 */
	public static Object getTypeObject(String namespaceURI, String typeName,
			XMLStreamReader reader) throws java.lang.Exception {

		// The checks run strictly in source order and the first full match returns, so a later
		// check with the same pair could never run. A new mapping can go anywhere in the chain as
		// long as its pair is not already present. Both comparisons are exact and case-sensitive,
		// with no trimming or prefix handling.
		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "ArrayOfIDType".equals(typeName)) {

			// The reader is handed on as received. This method never reads or advances it, so
			// where the stream must be positioned before the call is settled between the caller
			// and the factory.
			return ArrayOfIDType.Factory.parse(reader);

		}

		// Response types are matched by their wire name, which keeps a dot after
		// PersonnelManagement, while the Java class drops it. The name
		// PersonnelManagement.InactivateUserResponse maps to the class
		// PersonnelManagementInactivateUserResponse. Writing the literal without the dot would
		// make every such response fall through to the exception.
		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.InactivateUserResponse".equals(typeName)) {

			return PersonnelManagementInactivateUserResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "ExternalPassword".equals(typeName)) {

			return ExternalPassword.Factory.parse(reader);

		}

		// Worked trace for the 2017 namespace with name
		// PersonnelManagement.SetUserPagerIDResponse: the three checks above all test the 2012
		// namespace, so each fails on its first operand and the name is never compared. This check
		// matches both values and returns, and no later check runs.
		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.SetUserPagerIDResponse".equals(typeName)) {

			// Classes outside this package are resolved through the import list, so the year in
			// the namespace being tested and the package imported for the class must agree; here
			// both are 2017.
			return PersonnelManagementSetUserPagerIDResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "SetUserPasswordRequest".equals(typeName)) {

			return SetUserPasswordRequest.Factory.parse(reader);

		}

		// The 2018 namespace has six checks in this chain, spread through it rather than grouped:
		// three requests and their three responses for the two-factor token operations.
		if ("urn:Epic-com:Security.2018.Services.PersonnelManagement".equals(namespaceURI)
				&& "DeleteAll2FATokensRequest".equals(typeName)) {

			return DeleteAll2FATokensRequest.Factory.parse(reader);

		}

		// FaultType lives in its own faults namespace, not a service namespace, so a fault type
		// named in a message is resolved through the same lookup as any ordinary payload type.
		if ("urn:epicsystems.com:Interconnect.2004-05.Faults".equals(namespaceURI)
				&& "FaultType".equals(typeName)) {

			return FaultType.Factory.parse(reader);

		}

		// The serialization namespace literal ends with a slash and must match exactly, so a URI
		// given without that slash matches no check and reaches the exception. The type names
		// duration, char and guid are lowercase, so a name such as Duration would not match
		// either.
		if ("http://schemas.microsoft.com/2003/10/Serialization/".equals(namespaceURI)
				&& "duration".equals(typeName)) {

			return Duration.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "IndexedRecordOut".equals(typeName)) {

			return IndexedRecordOut.Factory.parse(reader);

		}

		// Unlike the serialization namespace above, the Arrays namespace literal has no trailing
		// slash. Each namespace has to be copied exactly as the schema writes it, since no
		// normalisation is applied.
		if ("http://schemas.microsoft.com/2003/10/Serialization/Arrays".equals(namespaceURI)
				&& "ArrayOfstring".equals(typeName)) {

			return ArrayOfstring.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "ActivateUserRequest".equals(typeName)) {

			return ActivateUserRequest.Factory.parse(reader);

		}

		// Array wrappers and their element types are separate entries. ArrayOfEmployeeDemographics
		// here and EmployeeDemographics further down each need their own check, and one does not
		// stand in for the other.
		if ("urn:Epic-com:Security.2014.Services.PersonnelManagement".equals(namespaceURI)
				&& "ArrayOfEmployeeDemographics".equals(typeName)) {

			return ArrayOfEmployeeDemographics.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2018.Services.PersonnelManagement".equals(namespaceURI)
				&& "Set2FATempPasscodeRequest".equals(typeName)) {

			return Set2FATempPasscodeRequest.Factory.parse(reader);

		}

		// The 2014 template types come in pairs, one with an Out suffix and one without:
		// LinkedTemplatesConfigOut here and LinkedTemplatesConfig further down. Each name maps
		// only to its own class.
		if ("urn:Epic-com:Security.2014.Services.PersonnelManagement".equals(namespaceURI)
				&& "LinkedTemplatesConfigOut".equals(typeName)) {

			return LinkedTemplatesConfigOut.Factory.parse(reader);

		}

		// The 2016 namespace covers the community user, login department and user group
		// operations. Each operation has separate request and response checks scattered through
		// the chain.
		if ("urn:Epic-com:Security.2016.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.ViewCommunityUserResponse".equals(typeName)) {

			return PersonnelManagementViewCommunityUserResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "ArrayOfItem".equals(typeName)) {

			return ArrayOfItem.Factory.parse(reader);

		}

		// char is a reserved word in Java, so the class bound to the serialization type char is
		// named _char.
		if ("http://schemas.microsoft.com/2003/10/Serialization/".equals(namespaceURI)
				&& "char".equals(typeName)) {

			return _char.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2014.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.CreateUser2Response".equals(typeName)) {

			return PersonnelManagementCreateUser2Response.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2014.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.UpdateUser2Response".equals(typeName)) {

			return PersonnelManagementUpdateUser2Response.Factory.parse(reader);

		}

		// The 2013 namespace has only two checks in the chain: this response and its
		// SetDutchNameRequest counterpart further down.
		if ("urn:Epic-com:Security.2013.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.SetDutchNameResponse".equals(typeName)) {

			return PersonnelManagementSetDutchNameResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.ViewBIDefaultUserResponse".equals(typeName)) {

			return PersonnelManagementViewBIDefaultUserResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.UpdateFacilityDepartmentListResponse".equals(typeName)) {

			return PersonnelManagementUpdateFacilityDepartmentListResponse.Factory.parse(reader);

		}

		// The 2012 namespace's PersonnelManagement.ViewUserResponse and the 2014 namespace's
		// PersonnelManagement.ViewUser2Response are distinct pairs and map to different classes.
		// The namespace and the 2 in the name both have to match.
		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.ViewUserResponse".equals(typeName)) {

			return PersonnelManagementViewUserResponse.Factory.parse(reader);

		}

		// IndexedString and ArrayOfIndexedString are two separate entries. A message using the
		// array form is matched by the later check, not by this one.
		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "IndexedString".equals(typeName)) {

			return IndexedString.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2014.Services.PersonnelManagement".equals(namespaceURI)
				&& "ArrayOfAvailableTemplateSetupOut".equals(typeName)) {

			return ArrayOfAvailableTemplateSetupOut.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.SetUserPasswordResponse".equals(typeName)) {

			return PersonnelManagementSetUserPasswordResponse.Factory.parse(reader);

		}

		// AvailableTemplateSetupOut, AvailableTemplateSetup and their two array forms are four
		// separate 2014 pairs, each bound to its own class.
		if ("urn:Epic-com:Security.2014.Services.PersonnelManagement".equals(namespaceURI)
				&& "AvailableTemplateSetupOut".equals(typeName)) {

			return AvailableTemplateSetupOut.Factory.parse(reader);

		}

		// MultiStringIn is a 2016 type. The same name tested against any other namespace matches
		// nothing and reaches the exception.
		if ("urn:Epic-com:Security.2016.Services.PersonnelManagement".equals(namespaceURI)
				&& "MultiStringIn".equals(typeName)) {

			return MultiStringIn.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2018.Services.PersonnelManagement".equals(namespaceURI)
				&& "Set2FATokenRequest".equals(typeName)) {

			return Set2FATokenRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2016.Services.PersonnelManagement".equals(namespaceURI)
				&& "ViewUserGroupsRequest".equals(typeName)) {

			return ViewUserGroupsRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2016.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.UpdateUserGroupsResponse".equals(typeName)) {

			return PersonnelManagementUpdateUserGroupsResponse.Factory.parse(reader);

		}

		// The 2013 request sits far from its response earlier in the chain. Because the chain is
		// ordered by neither namespace nor name, finding whether a pair is already mapped means
		// scanning every check.
		if ("urn:Epic-com:Security.2013.Services.PersonnelManagement".equals(namespaceURI)
				&& "SetDutchNameRequest".equals(typeName)) {

			return SetDutchNameRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2014.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.ViewUser2Response".equals(typeName)) {

			return PersonnelManagementViewUser2Response.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "UpdateFacilityDepartmentListRequest".equals(typeName)) {

			return UpdateFacilityDepartmentListRequest.Factory.parse(reader);

		}

		// ArrayOfExternalIdentifier here and ExternalIdentifier further down are separate checks.
		// Both are 2012 types, so their unqualified class names resolve within this package.
		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "ArrayOfExternalIdentifier".equals(typeName)) {

			return ArrayOfExternalIdentifier.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "SetUserPagerIDRequest".equals(typeName)) {

			return SetUserPagerIDRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.ViewAuthorizedServiceAreasResponse".equals(typeName)) {

			return PersonnelManagementViewAuthorizedServiceAreasResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "ViewBIDefaultUserRequest".equals(typeName)) {

			return ViewBIDefaultUserRequest.Factory.parse(reader);

		}

		// The 2012 namespace has the most checks. Its classes are used without imports because
		// they share this package.
		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.CreateUserResponse".equals(typeName)) {

			return PersonnelManagementCreateUserResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "ArrayOfIndexedString".equals(typeName)) {

			return ArrayOfIndexedString.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "ArrayOfExternalPassword".equals(typeName)) {

			return ArrayOfExternalPassword.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "ViewAuthorizedServiceAreasRequest".equals(typeName)) {

			return ViewAuthorizedServiceAreasRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2016.Services.PersonnelManagement".equals(namespaceURI)
				&& "ViewCommunityUserRequest".equals(typeName)) {

			return ViewCommunityUserRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2014.Services.PersonnelManagement".equals(namespaceURI)
				&& "AvailableTemplateSetup".equals(typeName)) {

			return AvailableTemplateSetup.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.GetUserPagerIDResponse".equals(typeName)) {

			return PersonnelManagementGetUserPagerIDResponse.Factory.parse(reader);

		}

		// CreateUserRequest in the 2012 namespace and CreateUser2Request in the 2014 namespace are
		// different pairs bound to different classes, so a 2012 request is never parsed with the
		// 2014 class.
		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "CreateUserRequest".equals(typeName)) {

			return CreateUserRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2016.Services.PersonnelManagement".equals(namespaceURI)
				&& "UpdateCommunityUserRequest".equals(typeName)) {

			return UpdateCommunityUserRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "UpdateAuthorizedServiceAreasRequest".equals(typeName)) {

			return UpdateAuthorizedServiceAreasRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2016.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.UpdateLoginDepartmentsResponse".equals(typeName)) {

			return PersonnelManagementUpdateLoginDepartmentsResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.DeleteUserResponse".equals(typeName)) {

			return PersonnelManagementDeleteUserResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "UpdateUserRequest".equals(typeName)) {

			return UpdateUserRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2014.Services.PersonnelManagement".equals(namespaceURI)
				&& "LinkedTemplatesConfig".equals(typeName)) {

			return LinkedTemplatesConfig.Factory.parse(reader);

		}

		// The 2015 namespace has four checks: the requests and responses for setting and viewing
		// report selection criteria.
		if ("urn:Epic-com:Security.2015.Services.PersonnelManagement".equals(namespaceURI)
				&& "SetReportSelectionCriteriaRequest".equals(typeName)) {

			return SetReportSelectionCriteriaRequest.Factory.parse(reader);

		}

		// BlockStatus is matched only under the 2012 namespace and parsed like every other entry.
		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "BlockStatus".equals(typeName)) {

			return BlockStatus.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2016.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.ViewUserGroupsResponse".equals(typeName)) {

			return PersonnelManagementViewUserGroupsResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2015.Services.PersonnelManagement".equals(namespaceURI)
				&& "ViewCurrentReportSelectionCriteriaRequest".equals(typeName)) {

			return ViewCurrentReportSelectionCriteriaRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2016.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.ViewLoginDepartmentsResponse".equals(typeName)) {

			return PersonnelManagementViewLoginDepartmentsResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.SetUserExternalPasswordsResponse".equals(typeName)) {

			return PersonnelManagementSetUserExternalPasswordsResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.ViewFacilityDepartmentListResponse".equals(typeName)) {

			return PersonnelManagementViewFacilityDepartmentListResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "ExternalIdentifier".equals(typeName)) {

			return ExternalIdentifier.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "ArrayOfIndexedRecordIn".equals(typeName)) {

			return ArrayOfIndexedRecordIn.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "InactivateUserRequest".equals(typeName)) {

			return InactivateUserRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2015.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.ViewCurrentReportSelectionCriteriaResponse".equals(typeName)) {

			return PersonnelManagementViewCurrentReportSelectionCriteriaResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.UpdateAuthorizedServiceAreasResponse".equals(typeName)) {

			return PersonnelManagementUpdateAuthorizedServiceAreasResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "SetUserExternalPasswordsRequest".equals(typeName)) {

			return SetUserExternalPasswordsRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "GetUserPagerIDRequest".equals(typeName)) {

			return GetUserPagerIDRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2016.Services.PersonnelManagement".equals(namespaceURI)
				&& "UpdateUserGroupsRequest".equals(typeName)) {

			return UpdateUserGroupsRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2018.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.Set2FATokenResponse".equals(typeName)) {

			return PersonnelManagementSet2FATokenResponse.Factory.parse(reader);

		}

		// Item here and ArrayOfItem near the top are separate pairs in the 2012 namespace, each
		// with its own factory.
		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "Item".equals(typeName)) {

			return Item.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "ViewUserRequest".equals(typeName)) {

			return ViewUserRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2016.Services.PersonnelManagement".equals(namespaceURI)
				&& "ViewLoginDepartmentsRequest".equals(typeName)) {

			return ViewLoginDepartmentsRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2015.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.SetReportSelectionCriteriaResponse".equals(typeName)) {

			return PersonnelManagementSetReportSelectionCriteriaResponse.Factory.parse(reader);

		}

		// The guid check uses the same slash-terminated serialization namespace as duration and
		// char, and its name is compared in lowercase.
		if ("http://schemas.microsoft.com/2003/10/Serialization/".equals(namespaceURI)
				&& "guid".equals(typeName)) {

			return Guid.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2016.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.UpdateCommunityUserResponse".equals(typeName)) {

			return PersonnelManagementUpdateCommunityUserResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2014.Services.PersonnelManagement".equals(namespaceURI)
				&& "ArrayOfAvailableTemplateSetup".equals(typeName)) {

			return ArrayOfAvailableTemplateSetup.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "DeleteUserRequest".equals(typeName)) {

			return DeleteUserRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2016.Services.PersonnelManagement".equals(namespaceURI)
				&& "UpdateLoginDepartmentsRequest".equals(typeName)) {

			return UpdateLoginDepartmentsRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "ViewFacilityDepartmentListRequest".equals(typeName)) {

			return ViewFacilityDepartmentListRequest.Factory.parse(reader);

		}

		// EmployeeDemographics is the element type of the 2014 ArrayOfEmployeeDemographics matched
		// near the top of the chain.
		if ("urn:Epic-com:Security.2014.Services.PersonnelManagement".equals(namespaceURI)
				&& "EmployeeDemographics".equals(typeName)) {

			return EmployeeDemographics.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2018.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.DeleteAll2FATokensResponse".equals(typeName)) {

			return PersonnelManagementDeleteAll2FATokensResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.UpdateUserResponse".equals(typeName)) {

			return PersonnelManagementUpdateUserResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.ActivateUserResponse".equals(typeName)) {

			return PersonnelManagementActivateUserResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "ArrayOfIndexedRecordOut".equals(typeName)) {

			return ArrayOfIndexedRecordOut.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.UpdateBIDefaultUserResponse".equals(typeName)) {

			return PersonnelManagementUpdateBIDefaultUserResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2014.Services.PersonnelManagement".equals(namespaceURI)
				&& "UpdateUser2Request".equals(typeName)) {

			return UpdateUser2Request.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.ForcePasswordChangeResponse".equals(typeName)) {

			return PersonnelManagementForcePasswordChangeResponse.Factory.parse(reader);

		}

		// IndexedRecordIn and IndexedRecordOut are matched separately, each with its own array
		// wrapper, so the In and Out forms never share a class.
		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "IndexedRecordIn".equals(typeName)) {

			return IndexedRecordIn.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2018.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonnelManagement.Set2FATempPasscodeResponse".equals(typeName)) {

			return PersonnelManagementSet2FATempPasscodeResponse.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2014.Services.PersonnelManagement".equals(namespaceURI)
				&& "CreateUser2Request".equals(typeName)) {

			return CreateUser2Request.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2017.Services.PersonnelManagement".equals(namespaceURI)
				&& "UpdateBIDefaultUserRequest".equals(typeName)) {

			return UpdateBIDefaultUserRequest.Factory.parse(reader);

		}

		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "ForcePasswordChangeRequest".equals(typeName)) {

			return ForcePasswordChangeRequest.Factory.parse(reader);

		}

		// IDType and ArrayOfIDType, the first check in the chain, are again separate pairs with
		// separate factories.
		if ("urn:Epic-com:Security.2012.Services.PersonnelManagement".equals(namespaceURI)
				&& "IDType".equals(typeName)) {

			return IDType.Factory.parse(reader);

		}

		// This is the last of 93 checks. A PersonName lookup is compared against every pair above
		// before it matches, so the cost of a lookup grows with its position in the chain.
		if ("urn:Epic-com:Security.2014.Services.PersonnelManagement".equals(namespaceURI)
				&& "PersonName".equals(typeName)) {

			return PersonName.Factory.parse(reader);

		}

		// Reached only when no pair matched, including when either argument is null. The message
		// joins the two values with a space: namespace urn:x and name Foo give "Unsupported type
		// urn:x Foo", and a null argument appears as the word null through string concatenation.
		throw new ADBException("Unsupported type " + namespaceURI + " " + typeName);
	}

}
