/*
 * Checks NodeMeta's JSON mapping with a plain Jackson mapper and the lookups of its NodeType and
 * DataType enums, where NodeType throws on any miss and DataType returns null instead.
 */
package com.norsarex.ams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsarex.ams.report.protocol.NodeMeta;

import org.junit.Test;

public class NodeMetaTest {

	@Test
	public void jsonLeavesOutAccountNameAndReadsBack() throws Exception {
		NodeMeta meta = new NodeMeta();
		meta.setAccountName("demo");
		meta.setGatherPeriod(30);
		NodeMeta.Info info = new NodeMeta.Info();
		info.setNodeName("sdk");
		info.setNodeType(NodeMeta.NodeType.GSMS_SDK.getTypeName());
		meta.setInfo(info);
		NodeMeta.GraphMeta graph = new NodeMeta.GraphMeta();
		// The setter setvLabel maps to the JSON key vLabel, which the check below depends on.
		graph.setvLabel("ms");
		meta.setGraphs(java.util.Collections.singletonList(graph));

		ObjectMapper mapper = new ObjectMapper();
		String json = mapper.writeValueAsString(meta);
		// accountName is left out of the JSON, so it reads back null while gatherPeriod and the
		// node type survive the round trip.
		assertFalse(json.contains("accountName"));
		assertTrue(json.contains("\"vLabel\":\"ms\""));

		NodeMeta back = mapper.readValue(json, NodeMeta.class);
		assertNull(back.getAccountName());
		assertEquals(30, back.getGatherPeriod());
		// The node type travels as its type name and is turned back into the enum by that name.
		assertEquals(NodeMeta.NodeType.GSMS_SDK, NodeMeta.NodeType.getNodeType(back.getInfo().getNodeType()));
	}

	@Test
	public void nodeTypeLookupsAreStrict() {
		assertEquals(NodeMeta.NodeType.DB, NodeMeta.NodeType.getNodeType(3));
		assertEquals(NodeMeta.NodeType.HOST, NodeMeta.NodeType.getNodeType("host"));
		// An unknown number, or a name that differs only in case, throws instead of returning
		// null.
		assertThrows(RuntimeException.class, () -> NodeMeta.NodeType.getNodeType(6));
		assertThrows(RuntimeException.class, () -> NodeMeta.NodeType.getNodeType("Host"));
	}

	@Test
	public void dataTypeLookupTrimsAndGivesNullForUnknown() {
		// Surrounding spaces are trimmed before matching; an unmatched name such as GAUGE, or
		// null, gives null rather than an exception.
		assertEquals(NodeMeta.DataType.RESET_COUNTER, NodeMeta.DataType.getType(" resetCounter "));
		assertNull(NodeMeta.DataType.getType("GAUGE"));
		assertNull(NodeMeta.DataType.getType(null));
	}
}
