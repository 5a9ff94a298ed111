/*
 * Splits inbound bytes into frames made of a 4-byte length and then that many bytes. Each frame is
 * deserialized as the generic type.
 */
package com.bravara.cloud.rpc.core.netty.codec;

import com.bravara.cloud.kit.serialize.Serializer;

import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

/**
 * 解码: waits for a whole frame (4-byte length, then the bytes) and deserializes it as generic.
 */
public class NettyDecoder extends ByteToMessageDecoder {
    private final Class<?> generic;
    private final Serializer serializer;

    public NettyDecoder(Class<?> generic, Serializer serializer) {
        this.generic = generic;
        this.serializer = serializer;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Nothing is read yet; ByteToMessageDecoder keeps the bytes and calls decode again when
        // more arrive.
        if (in.readableBytes() < 4) return;
        // Rewinds over the length when the body is incomplete. For example, a length of 20 with 12
        // bytes available leaves all 16 bytes for the next call.
        in.markReaderIndex();
        int length = in.readInt();
        if (in.readableBytes() < length) {
            in.resetReaderIndex();
            return;
        }
        byte[] data = new byte[length];
        in.readBytes(data);
        // Adding output makes ByteToMessageDecoder loop again while bytes remain, so a second
        // frame in the same buffer is decoded too.
        out.add(serializer.deserialize(data, generic));
    }
}
