/*
 * Holds the local name, XAdES version and namespace that subclasses check when loading and use
 * when saving; the namespace is derived from the version at construction.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLCustomElement;

/** Base of the XAdES elements: local name, version and the version's namespace. */
public abstract class TElXMLAdESElement extends TElXMLCustomElement
{
	protected String FName;
	protected String FNamespaceURI;
	protected short FVersion;

	public TElXMLAdESElement()
	{
	}

	public TElXMLAdESElement(short AVersion, String AName, boolean SupportedV141)
	{
		FVersion = AVersion;
		FName = AName;
		// Example: version 4 with SupportedV141 false gives the v1.3.2 namespace.
		FNamespaceURI = SBXMLAdES.getXAdESNamespaceURI(AVersion, SupportedV141);
	}

	public abstract boolean isEmpty();

	public void assign(TElXMLAdESElement Source)
	{
		// FName is not copied, so the target keeps its own element name.
		FVersion = Source.FVersion;
		FNamespaceURI = Source.FNamespaceURI;
	}

	public short getXAdESVersion()
	{
		return FVersion;
	}
}
