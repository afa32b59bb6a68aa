// Stand-in for an obfuscated AndroidX class that no package serves.
package androidx.appcompat.app;

public class c_2 {
}
