package c.a.a.a_2;

/**
 * Stands in for the outside VR library's render configuration (an obfuscated class of that
 * library). The renderer stand-in keeps it; nothing is rendered from it.
 */
public class e_2 {
}
