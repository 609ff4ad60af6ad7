/*
 * Declares no members; MasterClass holds a field of this type.
 */
package py.com.mambo.quimfavademecum;

public class MenuHandling {
}
