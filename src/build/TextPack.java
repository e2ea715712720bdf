import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: turns each readable text file sN.txt (one entry a line; a line starting with '@'
 * opens the next section) into the resource /sN that GameContext.loadText reads: an int section
 * count, the byte size of each section, then each section as an int string count and that many
 * writeUTF strings. Usage: java TextPack.java SOURCE_DIR OUTPUT_DIR
 */
public class TextPack {
  public static void main(String[] args) throws IOException {
    Path out = Files.createDirectories(Path.of(args[1]));
    for (int lang = 0; Files.exists(Path.of(args[0], "s" + lang + ".txt")); lang++) {
      List<List<String>> sections = new ArrayList<>();
      for (String line : Files.readAllLines(Path.of(args[0], "s" + lang + ".txt"), StandardCharsets.UTF_8)) {
        if (line.startsWith("@")) {
          sections.add(new ArrayList<>());
        } else {
          sections.get(sections.size() - 1).add(line);
        }
      }
      List<byte[]> packed = new ArrayList<>();
      for (List<String> section : sections) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(section.size());
        for (String entry : section) {
          data.writeUTF(entry);
        }
        packed.add(bytes.toByteArray());
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeInt(packed.size());
      for (byte[] section : packed) {
        data.writeInt(section.length);
      }
      for (byte[] section : packed) {
        data.write(section);
      }
      Files.write(out.resolve("s" + lang), bytes.toByteArray());
    }
  }
}
