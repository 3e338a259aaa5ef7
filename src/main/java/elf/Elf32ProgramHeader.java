package elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32ProgramHeader extends ElfProgramHeader {
    public Elf32ProgramHeader(ElfReader reader, ElfHeader header, long index) throws IOException
    {
      ByteBuffer buffer = ByteBuffer.allocate(4);
      if (header.bigEndian)
      {
        buffer.order(ByteOrder.BIG_ENDIAN);
      }
      else
      {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
      }
      // The entry start comes from the header's entry size, not a constant; for example, table at
      // 52, size 32, index 2 gives 116.
      long entryOffset = header.programHeaderOffset + index * header.programHeaderEntrySize;
      this.type = reader.readWord(buffer, entryOffset);
      this.offset = reader.readWord(buffer, entryOffset + 4L);
      this.virtualAddress = reader.readWord(buffer, entryOffset + 8L);
      // Bytes 12 and 16, the physical address and the file size, are not read.
      this.memorySize = reader.readWord(buffer, entryOffset + 20L);
    }
}
