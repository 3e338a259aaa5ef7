/*
 * Reads ELF files through ElfReader: a real 64-bit shared library from the running JDK, a 32-bit
 * big-endian header built byte by byte, and a text file that must be refused. Header fields are
 * checked against ELF standard values, along with program headers read by index and dynamic
 * entries read by (segment offset, index). A TemporaryFolder holds the built files.
 */
package elf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElfReaderTest {
    /**
     * JUnit creates the folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsJdkLibrary() throws IOException {
        // The assertions need a JDK whose lib folder holds a 64-bit little-endian libjava.so, as
        // on Linux.
        try (ElfReader reader = new ElfReader(new File(System.getProperty("java.home"), "lib/libjava.so"))) {
            ElfHeader header = reader.getHeader();
            assertTrue(header instanceof Elf64Header);
            assertFalse(header.bigEndian);
            assertEquals(3, header.type); // ET_DYN
            // 64 is the size of the ELF64 file header, so the program headers follow it directly.
            assertEquals(64, header.programHeaderOffset);
            List<Long> types = new ArrayList<>();
            List<Long> tags = new ArrayList<>();
            for (int i = 0; i < header.programHeaderCount; i++) {
                ElfProgramHeader ph = header.programHeaderAt(i);
                types.add(ph.type);
                ElfEntry entry;
                // Only PT_DYNAMIC segments are walked; the type test comes first, so no entry is
                // read for other segments. Each walk stops at the DT_NULL entry, whose tag is 0.
                for (int j = 0; ph.type == ElfProgramHeader.PT_DYNAMIC && (entry = header.dynamicEntryAt(ph.offset, j)).tag != 0; j++) {
                    tags.add(entry.tag);
                }
            }
            assertTrue(types.contains(1L)); // PT_LOAD
            assertTrue(types.contains(2L)); // PT_DYNAMIC
            assertTrue(tags.contains(1L)); // DT_NEEDED
        }
    }

    @Test
    public void readsBigEndian32BitHeader() throws IOException {
        // 84 bytes: a 52-byte ELF32 file header plus one 32-byte program header.
        ByteBuffer bytes = ByteBuffer.allocate(84); // big-endian by default
        // The ELF magic, class 1 (32-bit) and data encoding 2 (big-endian); the rest of the ident
        // bytes stay 0.
        bytes.put(new byte[] {0x7f, 'E', 'L', 'F', 1, 2});
        // ELF32 header fields at their standard offsets: e_type 2 (ET_EXEC) at 16, e_phoff at 28,
        // e_shoff at 32, e_phentsize at 42, e_phnum at 44, e_shentsize at 46, e_shnum at 48 and
        // e_shstrndx at 50.
        bytes.putShort(16, (short) 2).putInt(28, 52).putInt(32, 0x1234)
                .putShort(42, (short) 32).putShort(44, (short) 1)
                .putShort(46, (short) 40).putShort(48, (short) 5).putShort(50, (short) 4);
        // The program header at 52: p_type 2 (PT_DYNAMIC), then p_offset at +4, p_vaddr at +8 and
        // p_memsz at +20.
        bytes.putInt(52, 2).putInt(56, 0x100).putInt(60, 0x8100).putInt(72, 0x40);
        File file = folder.newFile("be32");
        Files.write(file.toPath(), bytes.array());
        try (ElfReader reader = new ElfReader(file)) {
            ElfHeader header = reader.getHeader();
            assertTrue(header instanceof Elf32Header);
            assertTrue(header.bigEndian);
            assertEquals(2, header.type);
            assertEquals(52, header.programHeaderOffset);
            assertEquals(0x1234, header.sectionHeaderOffset);
            assertEquals(32, header.programHeaderEntrySize);
            assertEquals(1, header.programHeaderCount);
            assertEquals(40, header.sectionHeaderEntrySize);
            assertEquals(5, header.sectionHeaderCount);
            assertEquals(4, header.sectionNameIndex);
            ElfProgramHeader ph = header.programHeaderAt(0);
            assertEquals(2, ph.type);
            assertEquals(0x100, ph.offset);
            assertEquals(0x8100, ph.virtualAddress);
            assertEquals(0x40, ph.memorySize);
        }
    }

    @Test(expected = IOException.class)
    public void refusesNonElfFile() throws IOException {
        File file = folder.newFile("text");
        // The text lacks the ELF magic.
        Files.write(file.toPath(), "not an ELF file".getBytes("UTF-8"));
        // The constructor must throw; close is reached only if it does not, and then the test
        // fails.
        new ElfReader(file).close();
    }
}
