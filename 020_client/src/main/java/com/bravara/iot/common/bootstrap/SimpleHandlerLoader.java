/*
 * Builds Netty handler lists for two wire protocols: MQTT through Netty's codec, and a custom
 * length-prefixed TCP protocol. Inbound TCP bytes are split into frames by the length decoder and
 * then turned into BaseMessage subclasses by BaseMessageCodec. Outbound messages take the reverse
 * path: the codec writes the protocol byte and body, and the prepender adds the length.
 */
package com.bravara.iot.common.bootstrap;

import com.bravara.iot.common.model.custom.BaseMessage;
import com.bravara.iot.common.model.custom.HeartMessage;
import com.bravara.iot.common.model.custom.LoginMessage;
import com.bravara.iot.common.model.custom.Message;
import com.bravara.iot.common.model.custom.SystemMessage;
import com.bravara.iot.common.model.enums.MessageType;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToMessageCodec;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Codec handlers for a new channel; each call returns new instances in a new, mutable list.
 */
public class SimpleHandlerLoader {
    public static List<ChannelHandler> getMqttChannelHandlers() {
        // MqttEncoder is stateless and shared through INSTANCE, whereas MqttDecoder keeps
        // per-channel decoding state, so each call creates a new one.
        return new ArrayList<>(Arrays.asList(new MqttDecoder(), MqttEncoder.INSTANCE));
    }

    /**
     * Custom TCP protocol: each frame is a 4-byte length, then the protocol byte (MessageType),
     * then the body: UTF-8 content for SYSTEM and MESSAGE_RESPONSE, the login fields for LOGIN,
     * nothing for the others.
     */
    public static List<ChannelHandler> getTcpHandlers() {
        // Frames are at most 1 MiB, with a 4-byte length at offset 0 that is stripped, so a
        // decoded frame starts at the protocol byte. The length counts only the protocol byte and
        // body: a heartbeat goes out as 00 00 00 01 03.
        return new ArrayList<>(Arrays.asList(new LengthFieldBasedFrameDecoder(1024 * 1024, 0, 4, 0, 4),
                new LengthFieldPrepender(4), new BaseMessageCodec()));
    }

    private static class BaseMessageCodec extends MessageToMessageCodec<ByteBuf, BaseMessage> {
        @Override
        protected void encode(ChannelHandlerContext ctx, BaseMessage msg, List<Object> out) {
            // Messages other than the three handled types, such as HeartMessage or a plain
            // BaseMessage, get only the protocol byte.
            ByteBuf buf = ctx.alloc().buffer().writeByte(msg.protocol());
            if (msg instanceof SystemMessage) {
                buf.writeCharSequence(((SystemMessage) msg).content(), StandardCharsets.UTF_8);
            } else if (msg instanceof Message) {
                buf.writeCharSequence(((Message) msg).content(), StandardCharsets.UTF_8);
            } else if (msg instanceof LoginMessage) {
                LoginMessage login = (LoginMessage) msg;
                // Each field is written as a 2-byte length and then its UTF-8 bytes, in the same
                // order decode reads them. A null field throws a NullPointerException here, and a
                // field must stay within 65535 bytes for its length to read back.
                for (String field : new String[]{login.id(), login.token(), login.username(), login.password()}) {
                    byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
                    buf.writeShort(bytes.length).writeBytes(bytes);
                }
                buf.writeByte(login.type());
            }
            // The buffer passes to out and from there to the length prepender.
            out.add(buf);
        }

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            // The frame decoder has already removed the length, so the first byte is the protocol;
            // an empty frame fails here.
            byte protocol = in.readByte();
            if (protocol == MessageType.SYSTEM.getValue()) {
                // The body is the rest of the frame; an empty body gives "".
                out.add(new SystemMessage(in.readCharSequence(in.readableBytes(), StandardCharsets.UTF_8).toString()));
            } else if (protocol == MessageType.MESSAGE_RESPONSE.getValue()) {
                out.add(new Message(in.readCharSequence(in.readableBytes(), StandardCharsets.UTF_8).toString()));
            } else if (protocol == MessageType.HEART.getValue()) {
                out.add(new HeartMessage());
            } else if (protocol == MessageType.LOGIN.getValue()) {
                String[] fields = new String[4];
                for (int i = 0; i < fields.length; i++) {
                    // readUnsignedShort mirrors writeShort in encode, giving lengths from 0 to
                    // 65535.
                    fields[i] = in.readCharSequence(in.readUnsignedShort(), StandardCharsets.UTF_8).toString();
                }
                out.add(new LoginMessage().id(fields[0]).token(fields[1]).username(fields[2]).password(fields[3])
                        .type(in.readByte()));
            } else {
                // Bodiless or unknown protocol bytes, such as LOGIN_RESPONSE, become a plain
                // BaseMessage; any bytes after the protocol byte are left unread.
                out.add(new BaseMessage(protocol));
            }
        }
    }
}
