// Stand-in for the Samsung Knox framework: a parameter type of the unused EnterpriseISLPolicy.
package com.sec.enterprise.knox;

public interface IntegrityResultSubscriber {
}
