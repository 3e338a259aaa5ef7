package elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf64Header extends ElfHeader {
    private final ElfReader reader;

    public Elf64Header(boolean bigEndian, ElfReader reader) throws IOException {
      this.bigEndian = bigEndian;
      this.reader = reader;
      // Offsets follow the 64-bit ELF file header layout
      ByteBuffer buffer = ByteBuffer.allocate(8);
      buffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
      this.type = reader.readHalf(buffer, 16L);
      // Table offsets widen to 8 bytes here, so the half fields after them sit at 54 to 62, 12
      // bytes past their 32-bit positions.
      this.programHeaderOffset = reader.readLong(buffer, 32L);
      this.sectionHeaderOffset = reader.readLong(buffer, 40L);
      this.programHeaderEntrySize = reader.readHalf(buffer, 54L);
      this.programHeaderCount = reader.readHalf(buffer, 56L);
      this.sectionHeaderEntrySize = reader.readHalf(buffer, 58L);
      this.sectionHeaderCount = reader.readHalf(buffer, 60L);
      this.sectionNameIndex = reader.readHalf(buffer, 62L);
    }

    @Override
    public ElfEntry dynamicEntryAt(long offset, int index) throws IOException {
      return new Elf64Dynamic(this.reader, this, offset, index);
    }

    @Override
    public ElfProgramHeader programHeaderAt(long index) throws IOException {
      return new Elf64ProgramHeader(this.reader, this, index);
    }

    @Override
    public ElfSectionHeader sectionHeaderAt(int index) throws IOException {
      return new Elf64SectionHeader(this.reader, this, index);
    }
}
