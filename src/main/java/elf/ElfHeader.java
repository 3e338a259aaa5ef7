/*
 * Describes where the program header and section header tables lie and how large their entries
 * are. Subclasses fill these fields and read single headers and dynamic entries on demand through
 * the abstract methods.
 */
package elf;

import java.io.IOException;

/** The ELF file header; the 32-bit and 64-bit layouts fill the same fields. */
public abstract class ElfHeader {
    public boolean bigEndian;
    public int type;
    public long programHeaderOffset;
    public long sectionHeaderOffset;
    public int programHeaderEntrySize;
    public int programHeaderCount;
    public int sectionHeaderEntrySize;
    public int sectionHeaderCount;
    public int sectionNameIndex;

    /** The dynamic entry at {@code index} of the dynamic section starting at file {@code offset}. */
    public abstract ElfEntry dynamicEntryAt(long offset, int index) throws IOException;

    public abstract ElfProgramHeader programHeaderAt(long index) throws IOException;

    public abstract ElfSectionHeader sectionHeaderAt(int index) throws IOException;
}
