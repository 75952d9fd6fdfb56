import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Packs the loose assets of a folder into /res1 and writes the index /res0 as
 * ResourceArchive.loadIndex reads it: a short (the number of data files), a count byte, and per
 * entry its name length, name, file number, size as a short and offset as an int.
 * Run by the build: java build/Pack.java res target/classes
 */
public class Pack {
    public static void main(String[] args) throws Exception {
        File[] files = new File(args[0]).listFiles();
        new File(args[1]).mkdirs();
        Arrays.sort(files);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(new FileOutputStream(new File(args[1], "res0")));
        index.writeShort(1);
        index.writeByte(files.length);
        for (File file : files) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            byte[] name = file.getName().getBytes("UTF-8");
            index.writeByte(name.length);
            index.write(name);
            index.writeByte(1);
            index.writeShort(bytes.length);
            index.writeInt(data.size());
            data.write(bytes);
        }
        index.close();
        Files.write(new File(args[1], "res1").toPath(), data.toByteArray());
    }
}
