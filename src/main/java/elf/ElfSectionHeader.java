/*
 * Abstract base type that holds one public long field, info, for its subclasses.
 */
package elf;

public abstract class ElfSectionHeader {
    public long info;
}
