import java.io.File;

/**
 * Build step: turns the readable sources in src/main/data into the data files the game loads.
 * Usage: java DataGen.java SRC_DIR OUT_DIR
 */
public class DataGen {
    public static void main(String[] args) throws Exception {
        new File(args[1]).mkdirs();
    }
}
