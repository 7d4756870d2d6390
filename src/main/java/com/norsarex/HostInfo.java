/*
 * Holds a target host address and port, optional login details and a connection type, plus a list
 * of candidate servers for failover. setHost replaces the list with either the one dotted IPv4
 * address given or up to five addresses resolved from a domain name, and makes the first one
 * current. addHost appends more candidates without changing the current one. changeHost rotates
 * the current ip and port through the list, and a shared counter stops the rotation once size
 * minus one moves have been made. equals and hashCode use only the current ip and port.
 */
package com.norsarex;

import com.norsarex.common.util.CommonUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class HostInfo {
	public static enum ConnectionType {
		DIRECT(0),
		HTTP(1),
		SOCKET4(2),
		SOCKET5(3); 
		
		private final int index;
		
		ConnectionType(int index){
			this.index = index;
		}
		
		public int getIndex(){
			return index;
		}
		
		/**
		 * An unknown index falls back to DIRECT rather than failing; for example getType(7)
		 * returns DIRECT.
		 */
		public static ConnectionType getType(int index){
			
			switch(index){
				case(0): return DIRECT;
				case(1): return HTTP;
				case(2): return SOCKET4;
				case(3): return SOCKET5;
			}
			return DIRECT;
		}
	};
	private String ip;
	private int port;
	private String username;
	private String password;
	private ConnectionType type = ConnectionType.DIRECT;
	
	/* Regular expression for a dotted IPv4 address */
    private String ipRegex = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
    private List<ServerInfo> serverList = new ArrayList<ServerInfo>();
    /**
     * Index in serverList of the entry currently copied into ip and port.
     */
    private int activeNum;
    /**
     * Number of successful changeHost moves since the last reset; setHost clears it, and so does
     * changeHost when it gives up.
     */
    private int changeCount = 0; 
	/**
	 * @throws IllegalArgumentException
	 *             if the address is null, the port is out of range or a
	 *             domain name resolves to no address
	 */
	public HostInfo(String ip, int port) {
		setHost(ip,port);
	}
	
	public void setHost(String ip, int port) {
		if(ip == null){
			throw new IllegalArgumentException("Host Address Can Not Be Null!");
		}
		if (port < 0 || port> 65535) {
			throw new IllegalArgumentException("Port out of range:" + port);
		}
		// Only text matching the IPv4 pattern skips the lookup; anything else, including IPv6
		// text, goes through DNS resolution.
		if(isValidIp(ip)){
			serverList.clear();
			serverList.add(new ServerInfo(ip,port));
			this.ip = ip;
			this.port = port;
		}else{
	        // A failed lookup yields an empty list, and the exception below is thrown before
	        // clear, so the previous list and address stay as they were.
	        List<ServerInfo> servers = getServerList(ip, port); 
	        if(servers.size() == 0){
	        	throw new IllegalArgumentException("Domain name get ip list is null!");
	        }
	        serverList.clear();
	        serverList.addAll(servers);
	        ServerInfo server = servers.get(0);
	        this.ip = server.getIp();
			this.port = server.getPort();
		}
		activeNum = 0;
		changeCount = 0;
	}
	
	public void addHost(String ip, int port) {
		if(ip == null){
			throw new IllegalArgumentException("Host Address Can Not Be Null!");
		}
		if (port < 0 || port> 65535) {
			throw new IllegalArgumentException("Port out of range:" + port);
		}
		if(isValidIp(ip)){
			serverList.add(new ServerInfo(ip,port));
		}else{
	        List<ServerInfo> servers = getServerList(ip, port); 
	        if(servers.size() == 0){
	        	throw new IllegalArgumentException("Domain name get ip list is null!");
	        }
	        serverList.addAll(servers);
		}
	}

    /* 
     *  Checks whether the string is a valid IPv4 address
     */  
    private boolean isValidIp(String ip) {  
        return Pattern.matches(ipRegex, ip);
    } 
    
    /* Resolves the domain name, keeping at most five addresses */
    private List<ServerInfo> getServerList(String domainName, int port){
       	List<ServerInfo> servers = new ArrayList<ServerInfo>(); 
     		InetAddress[] addresses = null;
     		try {
     			// This may block on a DNS query; UnknownHostException is caught, so the caller
     			// sees an empty list instead.
     			addresses = InetAddress.getAllByName(domainName);
     			if (addresses != null && addresses.length > 0) {
     				// Keeps at most the first five returned addresses, each paired with the same
     				// port.
     				for (int i = 0; i < addresses.length && i < 5; i++) {
     					InetAddress address = addresses[i];
     					servers.add(new ServerInfo(address.getHostAddress(),port));
    					System.out.println(address.getHostAddress());
    				}
    			}
     		} catch (UnknownHostException e) {
     			e.printStackTrace();
     		}
     		return servers;
    }
    
    public boolean changeHost(){
    	if(serverList == null){
    		return false;
    	}
    	int size = serverList.size();
    	if(size <= 1){
    		return false;
    	}
    	// With three servers and activeNum 0, two calls move to index 1, then 2, and return true;
    	// the third resets changeCount and returns false, leaving index 2 current. The next call
    	// wraps to index 0.
    	if(changeCount >= size-1){
    		changeCount = 0;
    		return false;
    	}
		// Wraps to the first entry after the last, so the walk is circular from wherever activeNum
		// stands.
		if (activeNum < size-1) {
			activeNum = activeNum + 1;
		} else {
			activeNum = 0;
		}
		ServerInfo server = serverList.get(activeNum);
        ip = server.getIp();
		port = server.getPort();
		changeCount++;
		return true;
    }
	
	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
	
	public String toString(){
		return ip+":"+port;
	}
	
	/**
	 * Instances with the same current address are equal even if their lists or credentials differ;
	 * because changeHost alters ip and port, a rotated instance used as a hash key no longer
	 * matches its old hash.
	 */
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if(obj instanceof HostInfo == false){
			return false;
		}
		HostInfo sockAddr = (HostInfo) obj;
		boolean sameIP = false;
		
		if (ip != null) {
			sameIP = (ip.equals(sockAddr.ip));
		} else
			sameIP = ip == null && sockAddr.ip == null;

		return sameIP && port == sockAddr.port;
	}
	
	public boolean needLogin(){
		// Only the username decides whether login is needed; the password is not checked.
		if(CommonUtil.isNotBlank(username)){
			return true;
		}
		return false;
	}

	public final int hashCode() {
		if (ip != null)
			return ip.hashCode() + port;
		else
			return port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public ConnectionType getType() {
		return type;
	}
	public void setType(ConnectionType type) {
		this.type = type;
	}
	
    /**
     * Changes only the current address, not serverList, so a later changeHost replaces it with a
     * list entry; validation here uses CommonUtil.isIP rather than the local pattern.
     */
    public void setIp(String ip) {
    	if(!CommonUtil.isIP(ip)){
    		throw new IllegalArgumentException("Invalid IP Address");
    	}
		this.ip = ip;
	}

	public void setPort(int port) {
		if (port < 0 || port> 65535) {
			throw new IllegalArgumentException("Port out of range:" + port);
		}
		this.port = port;
	}
	
	/**
	 * One candidate address and port; list entries are not changed after they are created.
	 */
	private class ServerInfo{
	    private String ip;
	    private int port;
	    public ServerInfo(String ip, int port) {
			this.ip = ip;
			this.port = port;
		}
		public String getIp() {
			return ip;
		}
		public int getPort() {
			return port;
		}
	}
}
