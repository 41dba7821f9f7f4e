/*
 * Parses a connection-list response into a vector of entries, reusing PageRange to hold an IP and
 * two ports. Both static factories build a fresh instance and run readConnections, which needs
 * ApiResponse.parseBody to set success first.
 */
package unnamed;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionListResponse extends ApiResponse {
	private Vector<PageRange> connections;

	public static ApiResponse parseResponse(JSONObject jsonObject)
	{
		return fromJson(jsonObject);
	}

	public static ConnectionListResponse fromJson(JSONObject jsonObject)
	{
		ConnectionListResponse connectionListResponse = new ConnectionListResponse();
		connectionListResponse.readConnections(jsonObject);
		return connectionListResponse;
	}

	public void readConnections(JSONObject jsonObject)
	{
		super.parseBody(jsonObject, false);
		// connections stays null when the call failed or "data" or "connectionList" is absent, so
		// getConnections can return null instead of an empty vector.
		if ((this.success) && (jsonObject != null))
		{
			JSONObject data = jsonObject.optJSONObject("data");
			if (data != null)
			{
				JSONArray connectionList = data.optJSONArray("connectionList");
				if (connectionList != null)
				{
					this.connections = new Vector<>();
					for (int i = 0; i < connectionList.length(); i++)
					{
						JSONObject entry = connectionList.optJSONObject(i);
						if (entry == null)
							continue;
						try
						{
							// A missing "ip" throws and drops only that entry; missing ports
							// become 0 via optInt, so {"ip":"h","tcp":443} yields title "h",
							// startIndex 443, endIndex 0.
							String ip = entry.getString("ip");
							int tcpPort = entry.optInt("tcp");
							int udpPort = entry.optInt("udp");
							PageRange pageRange = new PageRange();
							pageRange.title = ip;
							pageRange.startIndex = tcpPort;
							pageRange.endIndex = udpPort;
							this.connections.add(pageRange);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	public Vector<PageRange> getConnections()
	{
		return this.connections;
	}
}
