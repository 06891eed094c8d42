package eldevan.connector.Epic.webservices.core;

/** Stand-in for the generated (Axis 1) enumeration of the same name (the vendor WSDL is not in the tree): the called value only. */
public enum RecordStateEnumType {
    Active
}
