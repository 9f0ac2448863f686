/*
 * Holds a registry of materials keyed by their integer colour and filled from JSON arrays through
 * a custom Gson adapter. loadMaterials imports a bundled file, then walks the working directory
 * for further material files. importMaterial keeps the first material seen for a colour unless the
 * replaceable conflict handler agrees to replace it. getMaterial looks materials up by colour.
 */
package galdalor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.LinkedHashMap;

import galdalor.engine.ConflictHandler;
import galdalor.utils.FileReader;

public class Materials {
    /**
     * Insertion order sets the order printMaterials lists materials in; a replacement moves its
     * entry to the end.
     */
    private static final LinkedHashMap<Integer, Material> materials = new LinkedHashMap<>();
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().registerTypeAdapter(Material.class, new TypeAdapter<Material>() {
        // Writes the colour as unpadded hex, so 0x00ff00 becomes "#ff00". isHull is written only
        // when true, and isRope is not written.
        public void write(JsonWriter out, Material value) throws IOException {
            out.beginObject();
            out.name("name").value(value.name);
            out.name("colour").value("#" + Integer.toHexString(value.color));
            out.name("mass").value(value.mass);
            out.name("strength").value(value.strength);
            if (value.isHull)
                out.name("isHull").value(value.isHull);
            out.endObject();
        }

        // Accepts both "color" and "colour" and skips unknown keys. Missing fields stay at "", 0
        // or false.
        public Material read(JsonReader in) throws IOException {
            String name = "";
            float mass = 0;
            float strength = 0;
            int color = 0;
            boolean isHull = false;
            boolean isRope = false;

            in.beginObject();
            while (in.hasNext()) {
                String s = in.nextName();
                if (s.equals("name")) {
                    name = in.nextString();
                } else if (s.equals("color") || s.equals("colour")) {
                    String col = in.nextString();
                    if(col.startsWith("#")) {
                        // "#ff8800" splits into "" and "ff8800", which parses base 16 to 16746496.
                        // Hex values above 7fffffff make Integer.valueOf throw
                        // NumberFormatException.
                        color = Integer.valueOf(col.split("#")[1], 16);
                    }else{
                        color = Integer.valueOf(col);
                    }
                } else if (s.equals("strength")) {
                    strength = (float) in.nextDouble();
                } else if (s.equals("mass")) {
                    mass = (float) in.nextDouble();
                } else if (s.equals("isHull")) {
                    isHull = in.nextBoolean();
                } else if (s.equals("isRope")) {
                    isRope = in.nextBoolean();
                } else {
                    in.skipValue();
                }
            }
            in.endObject();

            return new Material(name, color, strength, mass, isHull, isRope);
        }
    }).create();
    /**
     * The default handler never replaces a material, so the first one loaded for a colour wins.
     */
    private static ConflictHandler conflictHandler = new ConflictHandler() {
        public boolean shouldOverride(Object original, Object replacement) {
            return false;
        }
    };

    public Materials() {
    }

    public static void setConflictHandler(ConflictHandler conflictHandler) {
        Materials.conflictHandler = conflictHandler;
    }

    public static void loadMaterials() {
        // The bundled file is imported before the scan, so under the default handler its entries
        // take precedence over any other file with the same colours.
        importMaterials(FileReader.readFile("src/materials/materials.json"));
        loadMaterials(new File("."));
    }
    /**
     * Recurses into directories whose names contain one of the listed substrings and imports any
     * file whose name contains "mat" and ends in .json. The bundled src/materials/materials.json
     * matches too and is imported a second time; its duplicates then go through the conflict
     * handler.
     */
    public static void loadMaterials(File... f) {
        for (File file : f) {
            if (file.isDirectory()) {
                loadMaterials(file.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return
                                (file.isDirectory() && (
                                        file.getName().contains("src") ||
                                                file.getName().contains("mat") ||
                                                file.getName().contains("sandbox") ||
                                                file.getName().contains("dat") ||
                                                file.getName().contains("sinking")))
                                        ||
                                        (file.getName().contains("mat")
                                                && file.getName().endsWith(".json"));
                    }
                }));
            } else if (file.getName().contains("mat") && file.getName().endsWith(".json")) {
                System.out.println("load materials: " + file.getPath());
                importMaterials(FileReader.readFile(file.getPath()));
            }
        }
    }


    public static void importMaterials(String jsonString) {
        // Expects a top-level JSON array, and each element passes through the adapter above.
        Material[] mats = gson.fromJson(jsonString, Material[].class);
        for (Material mat : mats) {
            importMaterial(mat);
        }
    }

    public static void importMaterial(String jsonString) {
        importMaterial(gson.fromJson(jsonString, Material.class));
    }

    public static void importMaterial(String name, int color, float strength, float mass, boolean isHull, boolean isRope) {
        importMaterial(new Material(name, color, strength, mass, isHull, isRope));
    }

    public static Material getMaterial(int color) {
        return materials.get(color);
    }

    public static void importMaterial(Material m) {
        Material original;
        if ((original = materials.get(m.getColor())) == null) {
            materials.put(m.getColor(), m);
        } else if (conflictHandler.shouldOverride(original, m)) {
            // The entry is removed before the put so the replacement moves to the end of the
            // insertion order; a plain put would keep the old position.
            materials.remove(m.getColor());
            materials.put(m.getColor(), m);
        }
    }

    public static void printMaterials() {
        System.out.println(gson.toJson(materials.values()));
    }

    public static class Material {
        private final float strength;
        private final float mass;
        private final int color;
        private final String name;
        private final boolean isHull;
        private final boolean isRope;

        public Material(String name, int color, float strength, float mass, boolean isHull, boolean isRope) {
            this.name = name;
            this.color = color;
            this.mass = mass;
            this.strength = strength;
            this.isHull = isHull;
            this.isRope = isRope;
        }

        public int getColor() {
            return color;
        }

        public float getMass() {
            return mass;
        }

        public float getStrength() {
            return strength;
        }

        public String getName() {
            return name;
        }

        public boolean isHull() {
            return isHull;
        }
    }
}
