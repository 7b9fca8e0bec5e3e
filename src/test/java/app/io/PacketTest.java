/*
 * Writes values into a Packet and reads them back, covering byte, bit and string encodings, a
 * keyed params table, an RSA block opened with the server's private key, and opcodes masked by two
 * ISAAC ciphers started from the same seed.
 */
package app.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.cache.lru.NodeTable;
import app.collections.node.IntNode;
import app.collections.node.StringNode;
import app.random.IsaacCipher;
import java.math.BigInteger;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import server.RsaKey;

class PacketTest {

   @Test
   void writtenValuesReadBackInOrder() {
      Packet out = new Packet(64);
      out.writeByte(-3);
      out.writeShort(-2);
      out.writeMedium(0x123456);
      out.writeInt(-559038737);
      out.writeLong(0x0123456789ABCDEFL);
      out.writeVarInt(300);
      out.writeJString("caf\u00e9 \u20ac");
      out.writeCString("name");
      Packet in = new Packet(out.data);
      // -3 written as one byte reads back unsigned as 253 (256 - 3).
      assertEquals(253, in.readUnsignedByte());
      assertEquals(-2, in.readShort());
      assertEquals(0x123456, in.readMedium());
      assertEquals(-559038737, in.readInt());
      assertEquals(0x0123456789ABCDEFL, in.readLong());
      assertEquals(300, in.readVarInt());
      assertEquals("caf\u00e9 \u20ac", in.readJString());
      assertEquals("name", in.readCString());
      // Equal positions show the reader consumed exactly the bytes the writer produced.
      assertEquals(out.position, in.position);
   }

   @Test
   void bitsAreReadAcrossByteBoundaries() {
      // 101 | 1100110011 | 0 | then a full 32-bit word
      Packet in = new Packet(new byte[] {(byte) 0xB9, (byte) 0x98, 0x12, 0x34, 0x56, 0x78, 0x00});
      in.startBitAccess();
      // 0xB9 0x98 is 1011 1001 1001 1000, so the first 3 bits are 101 = 5, the next 10 are
      // 1100110011 = 0x333, then 000 = 0.
      assertEquals(5, in.readBits(3));
      assertEquals(0x333, in.readBits(10));
      assertEquals(0, in.readBits(3));
      assertEquals(0x12345678, in.readBits(32));
      in.endBitAccess();
      // 3 + 10 + 3 + 32 = 48 bits, exactly 6 bytes, which leaves the trailing 0x00 unread.
      assertEquals(6, in.position);
   }

   @Test
   void windows1252BytesDecodeToTheirCharacters() {
      byte[] bytes = {(byte) 0x80, (byte) 0x81, (byte) 0x99, (byte) 0x9F, 'a', (byte) 0xE9};
      // 0x81 has no Windows-1252 character and becomes '?', while 0xE9 maps to the same character
      // as in Latin-1.
      assertEquals("\u20ac?\u2122\u0178a\u00e9", Packet.decodeCp1252(bytes, 0, bytes.length));
   }

   @Test
   void paramsTableKeepsIntAndStringValues() {
      Packet out = new Packet(32);
      // The table holds 2 entries, each a type byte (0 for int, 1 for string), a 3-byte key, then
      // the value.
      out.writeByte(2);
      out.writeByte(0);
      out.writeMedium(7);
      out.writeInt(-42);
      out.writeByte(1);
      out.writeMedium(300);
      // The arguments are source, length and offset; the trailing 0 ends the string, and 0x80
      // decodes to the euro sign.
      out.writeBytes(new byte[] {'h', (byte) 0x80, 0}, 3, 0);
      NodeTable table = Packet.readNodeTable(new Packet(out.data), null);
      assertEquals(-42, ((IntNode) table.get(7)).value);
      assertEquals("h\u20ac", ((StringNode) table.get(300)).value);
   }

   @Test
   void rsaBlockDecryptsWithTheServerKey() {
      Packet out = new Packet(200);
      byte[] login = {10, 1, 2, 3, 4, 5, 6, 7, 8, 9};
      out.writeBytes(login, login.length, 0);
      out.encodeRsa();
      Packet in = new Packet(out.data);
      // The encoded block is preceded by its length in one byte.
      byte[] block = new byte[in.readUnsignedByte()];
      in.readBytes(block, 0, block.length);
      BigInteger plain = new BigInteger(block).modPow(RsaKey.PRIVATE_EXPONENT, RsaKey.MODULUS);
      // This comparison works only because login's first byte, 10, is positive and non-zero, since
      // toByteArray drops leading zero bytes.
      assertArrayEquals(login, plain.toByteArray());
      byte[] into = {1, 2, 0, 0};
      Packet bytes = new Packet(4);
      // Copies 2 bytes starting at offset 1, which are 7 and 8.
      bytes.writeBytes(new byte[] {6, 7, 8}, 2, 1);
      new Packet(bytes.data).readBytes(into, 2, 2);
      assertArrayEquals(new byte[] {1, 2, 7, 8}, into);
   }

   @Test
   void opcodesRoundTripThroughTwoCiphersOnTheSameSeeds() {
      int[] seed = {1, 2, 3, 4};
      IsaacCipher client = new IsaacCipher(seed);
      IsaacCipher server = new IsaacCipher(Arrays.copyOf(seed, 4));
      // 300 opcodes run the ciphers past their first 256 values.
      for (int i = 0; i < 300; i++) { // past one batch of 256 keys
         Packet out = Packet.create(i & 0xff, client);
         assertEquals(1, out.position);
         // The sent byte is the opcode plus the client cipher's value, so subtracting the server's
         // matching value modulo 256 recovers it.
         assertEquals(i & 0xff, out.data[0] - server.nextValue() & 0xff);
      }
   }
}
