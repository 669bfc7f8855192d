/*
 * Callbacks for a section start, a named attribute value, and an attribute of a named element.
 */
package unnamed;

public interface LicenseHandler
{
	public void onSection(String sectionName);

	public void onAttribute(String attributeName, String value);

	public void onElement(String fullName, String attributeName, String value);
}
