package unnamed;

/** FileWriter under the name some files call it by. */
public class FileWriteUtils extends FileWriter {
}
