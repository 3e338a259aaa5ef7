package elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32SectionHeader extends ElfSectionHeader {

  public Elf32SectionHeader(ElfReader reader, ElfHeader header, int index) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(4);
    if(header.bigEndian) {
      buffer.order(ByteOrder.BIG_ENDIAN);
    } else {
      buffer.order(ByteOrder.LITTLE_ENDIAN);
    }
    // Only the info word at byte 28 is read; for example, table at 1000, entry size 40, index 3
    // reads at 1148.
    this.info = reader.readWord(buffer, header.sectionHeaderOffset + index * header.sectionHeaderEntrySize + 28L);
  }
}
