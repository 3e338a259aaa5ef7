package elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32Header extends ElfHeader {

  private final ElfReader reader;

  /**
   * The caller supplies the byte order; every field below is read at a fixed offset from the start
   * of the file.
   */
  public Elf32Header(boolean bigEndian, ElfReader reader) throws IOException {
    this.bigEndian = bigEndian;
    this.reader = reader;

    // Offsets follow the 32-bit ELF file header layout
    ByteBuffer buffer = ByteBuffer.allocate(4);
    buffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    this.type = reader.readHalf(buffer, 16L);
    // Table offsets are 4-byte words at 28 and 32; entry sizes, counts and the name index are
    // halves at 42 to 50.
    this.programHeaderOffset = reader.readWord(buffer, 28L);
    this.sectionHeaderOffset = reader.readWord(buffer, 32L);
    this.programHeaderEntrySize = reader.readHalf(buffer, 42L);
    this.programHeaderCount = reader.readHalf(buffer, 44L);
    this.sectionHeaderEntrySize = reader.readHalf(buffer, 46L);
    this.sectionHeaderCount = reader.readHalf(buffer, 48L);
    this.sectionNameIndex = reader.readHalf(buffer, 50L);
  }

  @Override
  public ElfEntry dynamicEntryAt(long offset, int index) throws IOException {
    return new Elf32Dynamic(this.reader, this, offset, index);
  }

  @Override
  public ElfProgramHeader programHeaderAt(long index) throws IOException {
    return new Elf32ProgramHeader(this.reader, this, index);
  }

  @Override
  public ElfSectionHeader sectionHeaderAt(int index) throws IOException {
    return new Elf32SectionHeader(this.reader, this, index);
  }
}
