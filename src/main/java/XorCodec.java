public class XorCodec {
    /**
     * The mask keeps each step in 0..0x5F, even after key overflows.
     */
    public static String codec(int key,String text) {
        int mask,pointer,endPointer;
        final char[] chars = text.toCharArray();
        // each character is XORed with the masked running key
        for(endPointer=chars.length,pointer=0,mask=0x5F;pointer!=endPointer;chars[pointer]=(char)(chars[pointer]^((key++)&mask)),pointer++);
        return String.valueOf(chars, 0, endPointer).intern();
    }
}
