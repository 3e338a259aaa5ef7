package elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf64ProgramHeader extends ElfProgramHeader {
    public Elf64ProgramHeader(ElfReader reader, ElfHeader header, long index) throws IOException
    {
      ByteBuffer buffer = ByteBuffer.allocate(8);
      if (header.bigEndian)
      {
        buffer.order(ByteOrder.BIG_ENDIAN);
      }
      else
      {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
      }
      long entryOffset = header.programHeaderOffset + index * header.programHeaderEntrySize;
      // Type stays a 4-byte word, but a flags word follows it in this layout, so offset moves to 8
      // and memory size to 40.
      this.type = reader.readWord(buffer, entryOffset);
      this.offset = reader.readLong(buffer, entryOffset + 8L);
      this.virtualAddress = reader.readLong(buffer, entryOffset + 16L);
      this.memorySize = reader.readLong(buffer, entryOffset + 40L);
    }
}
