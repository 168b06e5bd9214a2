// Stand-in for the Samsung Knox framework: a parameter type of the unused ContainerApplicationPolicy.
package com.sec.enterprise.knox;

public interface EnterpriseContainerCallback {
}
