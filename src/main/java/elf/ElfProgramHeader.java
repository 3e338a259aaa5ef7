/*
 * Fields are held as longs so both ELF classes fit. PT_DYNAMIC is the segment type holding the
 * dynamic section.
 */
package elf;

public abstract class ElfProgramHeader {
    public static final long PT_DYNAMIC = 2;

    public long type;
    public long offset;
    public long virtualAddress;
    public long memorySize;
}
