/*
 * Announces this process on local networks by UDP broadcast. getInstance lazily creates one shared
 * instance with a random UUID, and each broadcast call walks every network interface, sending a
 * comma-separated key=value text to the broadcast address of each site-local address whose prefix
 * is 25 bits or shorter. The socket is created on first use and replaced after a failed send.
 */
package com.raltelio.screenrecorder.ctrl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

public class DiscoveryService
{
	private static int broadcastPort = 56662;
	private static DiscoveryService instance = null;
	private DatagramSocket socket = null;
	private UUID uuid;

	private DiscoveryService()
	{
		// Created once per instance, so every announcement from the shared instance carries the
		// same id.
		uuid = UUID.randomUUID();
	}

	public static DiscoveryService getInstance()
	{
		if (instance == null)
		{
			instance = new DiscoveryService();
			Logger.logInfo("Start discovery service.");
		}
		return instance;
	}

	public void broadcast()
	{
		try
		{
			if (socket == null)
				socket = new DatagramSocket();

			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements())
			{
				NetworkInterface iface = interfaces.nextElement();
				List<InterfaceAddress> list = iface.getInterfaceAddresses();
				for (final InterfaceAddress interfaceAddress : list)
				{
					InetAddress address = interfaceAddress.getAddress();
					if (address.isSiteLocalAddress())
					{
						// Example: a /24 address is announced, a /26 one is skipped.
						if (interfaceAddress.getNetworkPrefixLength() > 25)
							continue;
						int maskLen = interfaceAddress.getNetworkPrefixLength();
						InetAddress broadcast = interfaceAddress.getBroadcast();
						StringBuilder builder = new StringBuilder();
						builder.append("mt=br").append(",");
						builder.append("ver=1").append(",");
						builder.append("id=").append(uuid.toString()).append(",");
						builder.append("attach={\"devicetype\":\"android-mirroring-capture\"}");
						// Example payload:
						// mt=br,ver=1,id=<uuid>,attach={"devicetype":"android-mirroring-capture"}.
						byte[] data = builder.toString().getBytes("utf-8");
						DatagramPacket dp = new DatagramPacket(data, 0, data.length, broadcast, broadcastPort);
						try
						{
							socket.send(dp);
						}
						catch (Exception e)
						{
							Logger.logException(e);
							// A failed send drops the socket for a fresh one, which the later sends
							// in this call and the next broadcast() calls use.
							if (socket != null)
							{
								socket.close();
								socket = new DatagramSocket();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// A failure here, such as opening the socket or listing interfaces, ends this call;
			// the next call starts over.
			Logger.logException(e);
		}
	}
}
