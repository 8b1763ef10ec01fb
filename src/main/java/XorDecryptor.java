/**
 * With key 0x60, 'A' (0x41) becomes 0x41 ^ 0x40 = 0x01.
 */
public class XorDecryptor{public static String decrypt(String text,int key){final int mask = 0x5F;
final char[] chars;int pointer,endPointer;
// each character is XORed with the masked running key
for( chars = text.toCharArray(),endPointer = chars.length,pointer = 0;
     pointer!=endPointer;
     pointer++
)chars[pointer] = (char)(chars[pointer] ^ ((key++) & mask));
 return String.valueOf(chars, 0, endPointer).intern(); } 
}
