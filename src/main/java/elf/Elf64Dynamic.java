package elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf64Dynamic extends ElfEntry {
    public Elf64Dynamic(ElfReader reader, ElfHeader header, long offset, int index) throws IOException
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
      // Each 64-bit entry is 16 bytes, tag and value 8 bytes each; for example, index 2 starts at
      // offset + 32.
      this.tag = reader.readLong(buffer, offset + index * 16);
      this.value = reader.readLong(buffer, 8L + (offset + index * 16));
    }
}
