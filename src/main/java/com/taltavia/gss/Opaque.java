package com.taltavia.gss;

public class Opaque
{
        public byte[] value = null;
        /**
         * Wraps the given bytes; a null argument leaves the value null.
         *
         * @param value XDR byte[]
         */
        public Opaque(byte[] value) {
                if (value!=null) this.value = value;
        }
        private Opaque() {
                super();
        }
}
