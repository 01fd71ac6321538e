/*
 * Declares an empty final class with no fields or methods.
 */
package ObnoRix.XMLSecurity;

public final class XMLBBoxSecJava {
}
