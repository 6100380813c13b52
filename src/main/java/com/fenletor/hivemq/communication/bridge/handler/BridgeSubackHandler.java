package com.fenletor.hivemq.communication.bridge.handler;

import com.fenletor.hivemq.spi.message.SUBACK;
import com.fenletor.hivemq.spi.message.Topic;

import java.util.List;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QoS Number Check
 *
 * the QoS number should be checked. When starting the bridge it is possible to send any allowed QoS number, but the remote broker might only grant a lower QoS.
 *
 */
public class BridgeSubackHandler extends SimpleChannelUpstreamHandler
{
	private static Logger log = LoggerFactory.getLogger(BridgeSubackHandler.class);

	private final List<Topic> topics;

	public BridgeSubackHandler(List<Topic> topics)
	{
		this.topics = topics;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
	{
		if (e.getMessage() instanceof SUBACK)
		{
			SUBACK suback = (SUBACK) e.getMessage();
			List<Byte> grantedQos = suback.getGrantedQos();
			// Granted QoS values are matched to topics by position, so a count mismatch leaves
			// nothing to pair. The method then returns without removing this handler.
			if (grantedQos.size() != topics.size())
			{
				log.error("MQTT incompability error! The number of granted QoS from the remote broker wasn't the same as demanded from this bridge!");
				return;
			}

			for (int i = 0; i < grantedQos.size(); i++)
			{
				Topic topic = topics.get(i);
				// Each granted entry is a Byte, unboxed here to compare with the requested QoS
				// number.
				int grantedQoSNumber = grantedQos.get(i);

				// A lower grant is only logged. The subscription stays at whatever QoS the remote
				// broker granted.
				if (topic.getQoS().getQosNumber() != grantedQoSNumber)
				{
					log.warn("Requested QoS {} for topic {} but the remote broker only granted QoS {}", topic.getQoS()
							.getQosNumber(), topic.getTopic(), grantedQoSNumber);
				}
			}

			// remove this handler.
			ctx.getPipeline().remove(this);
		}

	}
}
