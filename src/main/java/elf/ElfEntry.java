/*
 * Tag and value are held as longs so entries from both 32-bit and 64-bit files fit.
 */
package elf;

/** One entry of the dynamic section. */
public abstract class ElfEntry {
    public long tag;
    public long value;
}
