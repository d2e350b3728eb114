/*
 * Holds the Privacy Policy link label as HTML with underline tags.
 */
package lantenex.finger.weightscnner;

public class Prank_Const_pos {
	
	public static final String PRIVACY_POLICY = "<u>Privacy Policy</u>";
	
}
