/*
 * Writes each message of the generic type as a 4-byte length followed by its serialized bytes, for
 * MinaDecoder or NettyDecoder to read.
 */
package com.bravara.cloud.rpc.core.mina.codec;

import com.bravara.cloud.kit.serialize.Serializer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 编码: the same frame as NettyEncoder, a 4-byte length, then the serialized message.
 */
public class MinaEncoder extends ProtocolEncoderAdapter {
    private final Class<?> generic;
    private final Serializer serializer;

    public MinaEncoder(Class<?> generic, Serializer serializer) {
        this.generic = generic;
        this.serializer = serializer;
    }

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
        // A message of another type is dropped, and nothing is written for it.
        if (!generic.isInstance(message)) return;
        byte[] data = serializer.serialize(message);
        // The size is exact: a 10-byte payload gives a 14-byte buffer.
        IoBuffer buffer = IoBuffer.allocate(4 + data.length);
        buffer.putInt(data.length);
        buffer.put(data);
        // flip sets the limit to the bytes just written and rewinds to 0, so the output reads the
        // whole frame.
        buffer.flip();
        out.write(buffer);
    }
}
