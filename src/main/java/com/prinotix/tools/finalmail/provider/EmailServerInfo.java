package com.prinotix.tools.finalmail.provider;

import java.io.Serializable;

/**
 * email server 配置信息
 */

public class EmailServerInfo implements Serializable{
	/**
	 * One provider's incoming and outgoing server settings, keyed by the address suffix in domain.
	 * The class is Serializable with no serialVersionUID, so adding, removing or retyping a field
	 * changes the computed id and can break reading previously serialized copies.
	 */
	private String domain;// 邮箱后缀
	private String sendServer;// 发送邮件的服务器
	private String receServer;// 接收邮件的服务器
	/**
	 * Ports are Integer, not int, so an unset port reads as null and unboxing it throws.
	 */
	private Integer sendServerPort;// 发送邮件的服务器端口
	private Integer receServerPort;// 接收邮件的服务器端口
	/**
	 * The encryption method is free text; nothing here limits it to a fixed set of values.
	 */
	private String receEncryMethod;//接收邮件加密方法
	private String sendEncryMethod;//发送邮件加密方法
	
	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}
	/**
	 * @param domain the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}
	/**
	 * @return the sendServer
	 */
	public String getSendServer() {
		return sendServer;
	}
	/**
	 * @param sendServer the sendServer to set
	 */
	public void setSendServer(String sendServer) {
		this.sendServer = sendServer;
	}
	/**
	 * @return the receServer
	 */
	public String getReceServer() {
		return receServer;
	}
	/**
	 * @param receServer the receServer to set
	 */
	public void setReceServer(String receServer) {
		this.receServer = receServer;
	}
	/**
	 * @return the sendServerPort
	 */
	public Integer getSendServerPort() {
		return sendServerPort;
	}
	/**
	 * @param sendServerPort the sendServerPort to set
	 */
	public void setSendServerPort(Integer sendServerPort) {
		this.sendServerPort = sendServerPort;
	}
	/**
	 * @return the receServerPort
	 */
	public Integer getReceServerPort() {
		return receServerPort;
	}
	/**
	 * @param receServerPort the receServerPort to set
	 */
	public void setReceServerPort(Integer receServerPort) {
		this.receServerPort = receServerPort;
	}
	/**
	 * @return the receEncryMethod
	 */
	public String getReceEncryMethod() {
		return receEncryMethod;
	}
	/**
	 * @param receEncryMethod the receEncryMethod to set
	 */
	public void setReceEncryMethod(String receEncryMethod) {
		this.receEncryMethod = receEncryMethod;
	}
	/**
	 * @return the sendEncryMethod
	 */
	public String getSendEncryMethod() {
		return sendEncryMethod;
	}
	/**
	 * @param sendEncryMethod the sendEncryMethod to set
	 */
	public void setSendEncryMethod(String sendEncryMethod) {
		this.sendEncryMethod = sendEncryMethod;
	}
	
}
