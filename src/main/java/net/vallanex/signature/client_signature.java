/*
 * Holds a fixed user id, signature and secret as constants, exposed only through static getters.
 */
package net.vallanex.signature;

public class client_signature {

	//TODO 自行修改
	private static final String CLIENT_USERID = "testapp";
	private static final String CLIENT_SIGNATURE = "YOUR_CLIENT_SIGNATURE";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	
	/**
	 * Each getter returns its constant unchanged, so no state or setup is needed.
	 */
	public static String get_userid() {
		return CLIENT_USERID;
	}

	public static String get_signature() {
		return CLIENT_SIGNATURE;
	}

	public static String get_secret() {
		return CLIENT_SECRET;
	}
}
