/*
 * Validates the ELF identification bytes and picks the 32-bit or 64-bit header class from the
 * class byte. It then serves fixed-size reads at absolute file offsets to those headers. The byte
 * order of the caller's buffer decides how the bytes are decoded. main walks the program headers
 * and lists each dynamic tag up to the terminating zero tag.
 */
package elf;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/** Opens an ELF file and reads its header; the headers read their fields through it. */
public class ElfReader implements Closeable {
    private final FileChannel channel;
    private final ElfHeader header;

    public ElfReader(File file) throws IOException {
        this.channel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
        // e_ident: magic 0x7f 'E' 'L' 'F', then class (1 = 32-bit, 2 = 64-bit) and data (1 = little, 2 = big endian)
        ByteBuffer ident = ByteBuffer.allocate(6);
        // If the file is shorter than six bytes, the unread bytes stay zero and fail the checks
        // below.
        channel.read(ident, 0L);
        byte[] id = ident.array();
        if (id[0] != 0x7f || id[1] != 'E' || id[2] != 'L' || id[3] != 'F'
                || id[4] < 1 || id[4] > 2 || id[5] < 1 || id[5] > 2) {
            // Closed here because the constructor throws, so no ElfReader is returned that could
            // close the channel.
            channel.close();
            throw new IOException("Not an ELF file: " + file);
        }
        // The header gets this reader so its methods can call back into readHalf, readWord and
        // readLong.
        boolean bigEndian = id[5] == 2;
        this.header = id[4] == 2 ? new Elf64Header(bigEndian, this) : new Elf32Header(bigEndian, this);
    }

    public ElfHeader getHeader() {
        return header;
    }

    /** Reads an unsigned 2-byte value at {@code offset} in the buffer's byte order. */
    public int readHalf(ByteBuffer buffer, long offset) throws IOException {
        // The mask widens without sign extension. For example, bytes ff fe read big-endian give
        // 65534, not -2.
        return read(buffer, offset, 2).getShort() & 0xffff;
    }

    /** Reads an unsigned 4-byte value at {@code offset} in the buffer's byte order. */
    public long readWord(ByteBuffer buffer, long offset) throws IOException {
        // For example, ff ff ff ff becomes 4294967295 rather than -1.
        return read(buffer, offset, 4).getInt() & 0xffffffffL;
    }

    public long readLong(ByteBuffer buffer, long offset) throws IOException {
        return read(buffer, offset, 8).getLong();
    }

    private ByteBuffer read(ByteBuffer buffer, long offset, int size) throws IOException {
        // clear then limit confines the read to the first size bytes, so the buffer must hold at
        // least size bytes. Partial reads repeat, and each advances the file offset by the bytes
        // already read.
        buffer.clear();
        buffer.limit(size);
        while (buffer.hasRemaining()) {
            // A negative count means end of file, so a header lying past the end throws
            // EOFException instead of looping forever.
            if (channel.read(buffer, offset + buffer.position()) < 0) {
                throw new EOFException();
            }
        }
        // flip resets position to zero, so the getShort, getInt or getLong that follows reads from
        // the start.
        buffer.flip();
        return buffer;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    /** Prints the header, the program header types and the dynamic tags of the file named by args[0]. */
    public static void main(String[] args) throws IOException {
        try (ElfReader reader = new ElfReader(new File(args[0]))) {
            ElfHeader h = reader.getHeader();
            System.out.println("class ELF" + (h instanceof Elf64Header ? 64 : 32) + ", type " + h.type
                    + ", phoff " + h.programHeaderOffset + ", shoff " + h.sectionHeaderOffset
                    + ", phnum " + h.programHeaderCount + ", shnum " + h.sectionHeaderCount);
            for (int i = 0; i < h.programHeaderCount; i++) {
                ElfProgramHeader ph = h.programHeaderAt(i);
                System.out.println("program header " + i + " type 0x" + Long.toHexString(ph.type));
                if (ph.type == ElfProgramHeader.PT_DYNAMIC) {
                    ElfEntry entry;
                    // A dynamic section ends with an entry whose tag is zero, so the loop needs no
                    // entry count.
                    for (int j = 0; (entry = h.dynamicEntryAt(ph.offset, j)).tag != 0; j++) {
                        System.out.println("  dynamic tag 0x" + Long.toHexString(entry.tag));
                    }
                }
            }
        }
    }
}
