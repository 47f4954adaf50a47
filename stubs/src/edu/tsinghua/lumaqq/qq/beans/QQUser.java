// Stands in for the protocol library's QQUser.
package edu.tsinghua.lumaqq.qq.beans;

public class QQUser {
	private int qq;
	private String password;
	private byte loginMode;
	private byte status;
	private byte status2;
	private boolean udp;
	private volatile boolean loggedIn;
	private ContactInfo contactInfo;
	private byte[] clientKey;

	public QQUser(int qq, String password) {
		this.qq = qq;
		this.password = password;
	}

	public int getQQ() {
		return qq;
	}

	public String getPassword() {
		return password;
	}

	public byte getLoginMode() {
		return loginMode;
	}

	public void setLoginMode(byte loginMode) {
		this.loginMode = loginMode;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public byte getStatus2() {
		return status2;
	}

	public void setStatus2(byte status2) {
		this.status2 = status2;
	}

	public boolean isUdp() {
		return udp;
	}

	public void setUdp(boolean udp) {
		this.udp = udp;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public ContactInfo getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(ContactInfo contactInfo) {
		this.contactInfo = contactInfo;
	}

	public byte[] getClientKey() {
		return clientKey;
	}

	public void setClientKey(byte[] clientKey) {
		this.clientKey = clientKey;
	}

	public boolean isShowFakeCam() {
		return false;
	}
}
