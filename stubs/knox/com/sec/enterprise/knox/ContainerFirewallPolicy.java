/*
 * Mirrors the container firewall API in shape only. In this stub the constructor and every method
 * throw RuntimeException, while the Knox SDK class on a device adds, removes and reports iptables
 * and URL-filter rules for the container. No rule or port list passed in is kept or read.
 */
package com.sec.enterprise.knox;

import java.util.List;

public class ContainerFirewallPolicy {
	ContainerFirewallPolicy() {
		throw new RuntimeException("Stub!");
	}

	public boolean addIptablesAllowRules(List ipList) {
		throw new RuntimeException("Stub!");
	}

	public boolean addIptablesDenyRules(List ipList) {
		throw new RuntimeException("Stub!");
	}

	public boolean addIptablesRedirectExceptionsRules(List portList) {
		throw new RuntimeException("Stub!");
	}

	public boolean addIptablesRerouteRules(List l) {
		throw new RuntimeException("Stub!");
	}

	public boolean cleanIptablesAllowRules() {
		throw new RuntimeException("Stub!");
	}

	public boolean cleanIptablesDenyRules() {
		throw new RuntimeException("Stub!");
	}

	public boolean cleanIptablesRedirectExceptionsRules() {
		throw new RuntimeException("Stub!");
	}

	public boolean cleanIptablesRerouteRules() {
		throw new RuntimeException("Stub!");
	}

	public List getIptablesAllowRules() {
		throw new RuntimeException("Stub!");
	}

	public List getIptablesDenyRules() {
		throw new RuntimeException("Stub!");
	}

	public boolean getIptablesOption() {
		throw new RuntimeException("Stub!");
	}

	public List getIptablesRedirectExceptionsRules() {
		throw new RuntimeException("Stub!");
	}

	public List getIptablesRerouteRules() {
		throw new RuntimeException("Stub!");
	}

	public List getIptablesRules() {
		throw new RuntimeException("Stub!");
	}

	public boolean getURLFilterEnabled() {
		throw new RuntimeException("Stub!");
	}

	public List getURLFilterList() {
		throw new RuntimeException("Stub!");
	}

	public List getURLFilterReport() {
		throw new RuntimeException("Stub!");
	}

	public boolean getURLFilterReportEnabled() {
		throw new RuntimeException("Stub!");
	}

	public List listIptablesRules() {
		throw new RuntimeException("Stub!");
	}

	public boolean removeIptablesAllowRules(List ipList) {
		throw new RuntimeException("Stub!");
	}

	public boolean removeIptablesDenyRules(List ipList) {
		throw new RuntimeException("Stub!");
	}

	public boolean removeIptablesRedirectExceptionsRules(List portList) {
		throw new RuntimeException("Stub!");
	}

	public boolean removeIptablesRerouteRules(List l) {
		throw new RuntimeException("Stub!");
	}

	public boolean removeIptablesRules() {
		throw new RuntimeException("Stub!");
	}

	public boolean setIptablesAllowRules(List ipList) {
		throw new RuntimeException("Stub!");
	}

	public boolean setIptablesDenyRules(List ipList) {
		throw new RuntimeException("Stub!");
	}

	public boolean setIptablesOption(boolean state) {
		throw new RuntimeException("Stub!");
	}

	public boolean setIptablesRedirectExceptionsRules(List portList) {
		throw new RuntimeException("Stub!");
	}

	public boolean setIptablesRerouteRules(List l) {
		throw new RuntimeException("Stub!");
	}

	public boolean setURLFilterEnabled(boolean enable) {
		throw new RuntimeException("Stub!");
	}

	public boolean setURLFilterList(List urlList) {
		throw new RuntimeException("Stub!");
	}

	public boolean setURLFilterReportEnabled(boolean enable) {
		throw new RuntimeException("Stub!");
	}
}
