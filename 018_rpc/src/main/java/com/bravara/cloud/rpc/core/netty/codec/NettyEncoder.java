/*
 * Writes each message of the generic type as a 4-byte length followed by its serialized bytes.
 */
package com.bravara.cloud.rpc.core.netty.codec;

import com.bravara.cloud.kit.serialize.Serializer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * 编码: a 4-byte length, then the serialized message (the frame MinaDecoder reads too).
 */
public class NettyEncoder extends MessageToByteEncoder<Object> {
    private final Class<?> generic;
    private final Serializer serializer;

    public NettyEncoder(Class<?> generic, Serializer serializer) {
        this.generic = generic;
        this.serializer = serializer;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
        // Other messages produce no bytes.
        if (!generic.isInstance(msg)) return;
        byte[] data = serializer.serialize(msg);
        // writeInt is big-endian, the same byte order MinaDecoder's getInt reads by default.
        out.writeInt(data.length);
        out.writeBytes(data);
    }
}
