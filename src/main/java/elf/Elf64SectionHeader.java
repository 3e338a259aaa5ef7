package elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf64SectionHeader extends ElfSectionHeader {


  public Elf64SectionHeader(ElfReader reader, ElfHeader header, int index) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(8);
    if(header.bigEndian) {
      buffer.order(ByteOrder.BIG_ENDIAN);
    } else {
      buffer.order(ByteOrder.LITTLE_ENDIAN);
    }
    // Byte 44, because flags, address, offset and size widen to 8 bytes; info itself is still a
    // 4-byte word.
    this.info = reader.readWord(buffer, header.sectionHeaderOffset + index * header.sectionHeaderEntrySize + 44L);
  }
}
