// Stand-in for ru.bullyboo.encoder's AES constants (no registry serves the library): only the
// constants MainActivity uses.
package ru.bullyboo.encoder.methods;

public class AES {

    public enum Method {
        AES_ECB_NO_PADDING("AES/ECB/NoPadding");

        final String transformation;

        Method(String transformation) {
            this.transformation = transformation;
        }

        public String getTransformation() {
            return transformation;
        }
    }

    public enum Key {
        SIZE_128(128);

        final int bits;

        Key(int bits) {
            this.bits = bits;
        }

        public int getBits() {
            return bits;
        }
    }

    private AES() {
    }
}
