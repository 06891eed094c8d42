package eldevan.connector.Epic.webservices.personnelmanagement2014;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ArrayOfEmployeeDemographics implements java.io.Serializable {
    private eldevan.connector.Epic.webservices.personnelmanagement2014.EmployeeDemographics[] localEmployeeDemographics;

    public eldevan.connector.Epic.webservices.personnelmanagement2014.EmployeeDemographics[] getEmployeeDemographics() {
        return localEmployeeDemographics;
    }

    public void setEmployeeDemographics(eldevan.connector.Epic.webservices.personnelmanagement2014.EmployeeDemographics[] param) {
        localEmployeeDemographics = param;
    }

    public void addEmployeeDemographics(eldevan.connector.Epic.webservices.personnelmanagement2014.EmployeeDemographics param) {
        if (localEmployeeDemographics == null) {
            localEmployeeDemographics = new eldevan.connector.Epic.webservices.personnelmanagement2014.EmployeeDemographics[0];
        }
        eldevan.connector.Epic.webservices.personnelmanagement2014.EmployeeDemographics[] list = java.util.Arrays.copyOf(localEmployeeDemographics, localEmployeeDemographics.length + 1);
        list[list.length - 1] = param;
        localEmployeeDemographics = list;
    }
}
