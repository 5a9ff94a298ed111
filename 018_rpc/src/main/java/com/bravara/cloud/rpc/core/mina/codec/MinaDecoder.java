/*
 * Turns length-prefixed frames from a Mina session back into objects of the generic type. Incoming
 * bytes are held until a whole frame has arrived.
 */
package com.bravara.cloud.rpc.core.mina.codec;

import com.bravara.cloud.kit.serialize.Serializer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * 解码: the same frame as NettyDecoder; bytes are kept until a whole frame has arrived.
 */
public class MinaDecoder extends CumulativeProtocolDecoder {
    private final Class<?> generic;
    private final Serializer serializer;

    public MinaDecoder(Class<?> generic, Serializer serializer) {
        this.generic = generic;
        this.serializer = serializer;
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
        // Returning false leaves the bytes in the cumulative buffer until more data arrives.
        if (in.remaining() < 4) return false;
        // The mark lets reset rewind over the length. With 00 00 00 05 followed by only 3 bytes,
        // the decoder waits and rereads the length next time.
        in.mark();
        int length = in.getInt();
        if (in.remaining() < length) {
            in.reset();
            return false;
        }
        byte[] data = new byte[length];
        in.get(data);
        out.write(serializer.deserialize(data, generic));
        // Returning true makes CumulativeProtocolDecoder call doDecode again while bytes remain,
        // so several frames in one read are all decoded.
        return true;
    }
}
