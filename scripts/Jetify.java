// Rewrites a library jar compiled against the old Android support library so that it refers to the
// AndroidX classes instead (what Android's Jetifier does in a Gradle build). Run with ASM on the class
// path: java -cp asm.jar:asm-commons.jar scripts/Jetify.java in.jar out.jar
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class Jetify {
    /**
     * Searched top to bottom, and the first matching prefix wins, so each narrower prefix sits
     * above a broader one it falls under: "android/support/v4/content/res/" before
     * "android/support/v4/content/", and the RecyclerView entries before
     * "android/support/v7/widget/". Entries without a trailing slash also match longer names:
     * "android/support/v7/widget/RecyclerView$Adapter" becomes
     * "androidx/recyclerview/widget/RecyclerView$Adapter".
     */
    static final String[][] PREFIXES = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/v4/content/res/", "androidx/core/content/res/"},
        {"android/support/v4/content/LocalBroadcastManager", "androidx/localbroadcastmanager/content/LocalBroadcastManager"},
        {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
        {"android/support/v4/app/DialogFragment", "androidx/fragment/app/DialogFragment"},
        {"android/support/v7/content/res/", "androidx/appcompat/content/res/"},
        {"android/support/customtabs/", "androidx/browser/customtabs/"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v4/graphics/drawable/", "androidx/core/graphics/drawable/"},
        {"android/support/v4/graphics/", "androidx/core/graphics/"},
        {"android/support/v4/util/", "androidx/collection/"},
        {"android/support/v4/view/animation/", "androidx/core/view/animation/"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/v7/widget/LinearLayoutManager", "androidx/recyclerview/widget/LinearLayoutManager"},
        {"android/support/v7/widget/GridLayoutManager", "androidx/recyclerview/widget/GridLayoutManager"},
        {"android/support/v7/widget/", "androidx/appcompat/widget/"},
        {"android/support/v7/app/", "androidx/appcompat/app/"},
        {"android/support/media/", "androidx/exifinterface/media/"},
    };

    static String map(String name) {
        // Works on slash-separated internal names: the matched prefix is swapped and the rest is
        // kept, and a name that no prefix matches comes back unchanged.
        for (String[] p : PREFIXES) if (name.startsWith(p[0])) return p[1] + name.substring(p[0].length());
        return name;
    }

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            // ASM's Remapper sends the type names it finds in descriptors and signatures through
            // map(internalName), so this one override redirects them all.
            @Override public String map(String internalName) { return Jetify.map(internalName); }
        };
        // args[0] is the input jar and args[1] the output; both streams are closed when the loop
        // ends or throws.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Reads only to the end of the current entry, since ZipInputStream reports end of
                // stream at each entry's end.
                byte[] bytes = in.readAllBytes();
                // Other entries, such as resources and the manifest, are copied byte for byte.
                if (e.getName().endsWith(".class")) {
                    ClassReader reader = new ClassReader(bytes);
                    // Flags 0: frames and maximum stack sizes are written as passed through rather
                    // than recomputed, so no referenced class has to be loaded.
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // The fresh entry keeps only the name; the input entry's time, size and method are
                // not copied, so entries are written deflated.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(bytes);
                out.closeEntry();
            }
        }
    }
}
