/*
 * Defines the metadata a monitored node reports: an Info block identifying the node, lists of
 * metric and graph definitions, and a gather period, held as plain bean properties for Jackson to
 * map to and from JSON. The accountName property is marked @JsonIgnore, so it lives only in
 * memory. Two enums translate between wire values and constants: NodeType by numeric index or type
 * name, and DataType by name. The string fields Info.nodeType and MetricMeta.dsType hold those
 * names rather than the constants. Every getter returns the stored reference, and no setter
 * validates its input.
 */
package com.norsarex.ams.report.protocol;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

public class NodeMeta {
    /**
     * Null until setInfo is called; nothing here creates a default instance.
     */
    private Info info;
    /**
     * Lists are stored and returned by reference, so a caller that mutates the list from
     * getMetrics changes this object's contents; an unset list stays null.
     */
    private List<MetricMeta> metrics;
    private List<GraphMeta> graphs;
    /**
     * A primitive int, so a payload without gatherPeriod leaves it at 0 rather than null.
     */
    private int gatherPeriod;

    /**
     * Jackson skips this property in both directions, so it never appears in the JSON, and a
     * deserialized NodeMeta has accountName null until setAccountName runs.
     */
    @JsonIgnore
    private String accountName;

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public List<MetricMeta> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<MetricMeta> metrics) {
        this.metrics = metrics;
    }

    public List<GraphMeta> getGraphs() {
        return graphs;
    }

    public void setGraphs(List<GraphMeta> graphs) {
        this.graphs = graphs;
    }

    public int getGatherPeriod() {
        return gatherPeriod;
    }

    public void setGatherPeriod(int gatherPeriod) {
        this.gatherPeriod = gatherPeriod;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Each constant pairs a numeric index with a lowercase typeName. The two getNodeType lookups
     * invert that pairing by hand rather than scanning values(), so a new constant must be added
     * to both lookups as well as here.
     */
    public enum NodeType {
        HOST(1, "host"),
        /**
         * 对外提供服务的节点，任何提供网络服务的节点都属于这一类
         */
        SERVICE(2, "service"),
        DB(3, "db"),
        APP(4, "app"),
        /**
         * 发送短信的sdk
         */
        GSMS_SDK(5, "gsmssdk");

        /**
         * Public and final, so callers may read it directly or through getTypeName; both give the
         * same string.
         */
        public final String typeName;

        private final int index;

        NodeType(int index, String typeName) {
            this.index = index;
            this.typeName = typeName;
        }

        /**
         * Maps 1 to 5 onto HOST through GSMS_SDK; for example 3 returns DB, while 0, 6 or any
         * negative value throws a RuntimeException naming the index instead of returning null.
         */
        public static NodeType getNodeType(int index) {
            switch (index) {
                case 1:
                    return HOST;
                case 2:
                    return SERVICE;
                case 3:
                    return DB;
                case 4:
                    return APP;
                case 5:
                    return GSMS_SDK;
                default:
                    throw new RuntimeException("Unsupport node type: " + index);
            }
        }

        /**
         * Matches by exact, case-sensitive equals against each typeName, with no trimming: "db"
         * gives DB, but "DB" or " db" throw. A null name also throws, because equals(null) is
         * false for every constant.
         */
        public static NodeType getNodeType(String name) {
            if (HOST.getTypeName().equals(name)) {
                return HOST;
            } else if (SERVICE.getTypeName().equals(name)) {
                return SERVICE;
            } else if (DB.getTypeName().equals(name)) {
                return DB;
            } else if (APP.getTypeName().equals(name)) {
                return APP;
            } else if (GSMS_SDK.getTypeName().equals(name)) {
                return GSMS_SDK;
            } else throw new RuntimeException("Unsupport node type: " + name);
        }

        public int getIndex() {
            return index;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    public enum DataType {
        GAUGE("gauge"),
        COUNTER("counter"),
        /** 两次采集的delta值 */
        METER("meter"),
        TIMER("timer"),
        HISTOGRAM("histogram"),
        /**
         * The wire name is camelCase, so only the exact string resetCounter, after trimming,
         * resolves to this constant.
         */
        RESET_COUNTER("resetCounter");

        private String name;

        DataType(String name) {
            this.name = name;
        }

        /**
         * Unlike NodeType, an unknown name yields null rather than an exception, so callers must
         * null-check the result. The input is trimmed but compared case-sensitively: " meter "
         * returns METER, "Meter" returns null, and a null input returns null before trim is
         * reached.
         */
        public static DataType getType(String name) {
            if (null == name) {
                return null;
            }
            name = name.trim();
            if (GAUGE.getName().equals(name)) {
                return GAUGE;
            }
            if (COUNTER.getName().equals(name)) {
                return COUNTER;
            }
            if (METER.getName().equals(name)) {
                return METER;
            }
            if (TIMER.getName().equals(name)) {
                return TIMER;
            }
            if (HISTOGRAM.getName().equals(name)) {
                return HISTOGRAM;
            }
            if (RESET_COUNTER.getName().equals(name)) {
                return RESET_COUNTER;
            }
            return null;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Identity and descriptive fields of one node; the string fields are stored as given, with no
     * check that nodeType names a real NodeType.
     */
    public static class Info {
        /** 节点名称 */
        private String nodeName;
        private String nodeVer;
        /**
         * Primitive, so an absent nodeId reads as 0.
         */
        private int nodeId;
        private String nodeDesc;
        /**
         * {@link NodeType#getTypeName()}
         */
        private String nodeType;
        private String groupName;
        /** 监控数据上传的namespace，不填默认使用NodeMeta.metrics.info.nodeName */
        private String metricNs;
        /** host节点分配的唯一ID，其他类型节点不需要填 */
        private int hostId;
        private List<RuntimeParam> runtimeParams;
        /**
         * Free-form string pairs stored by reference; null unless set.
         */
        private Map<String, String> extInfo;

        public String getMetricNs() {
            return metricNs;
        }

        public void setMetricNs(String metricNs) {
            this.metricNs = metricNs;
        }

        public String getNodeName() {
            return nodeName;
        }

        public void setNodeName(String nodeName) {
            this.nodeName = nodeName;
        }

        public String getNodeVer() {
            return nodeVer;
        }

        public void setNodeVer(String nodeVer) {
            this.nodeVer = nodeVer;
        }

        public int getNodeId() {
            return nodeId;
        }

        public void setNodeId(int nodeId) {
            this.nodeId = nodeId;
        }

        public String getNodeDesc() {
            return nodeDesc;
        }

        public void setNodeDesc(String nodeDesc) {
            this.nodeDesc = nodeDesc;
        }

        public String getNodeType() {
            return nodeType;
        }

        public void setNodeType(String nodeType) {
            this.nodeType = nodeType;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public Map<String, String> getExtInfo() {
            return extInfo;
        }

        public void setExtInfo(Map<String, String> extInfo) {
            this.extInfo = extInfo;
        }

        public int getHostId() {
            return hostId;
        }

        public void setHostId(int hostId) {
            this.hostId = hostId;
        }

        public List<RuntimeParam> getRuntimeParams() {
            return runtimeParams;
        }

        public void setRuntimeParams(List<RuntimeParam> runtimeParams) {
            this.runtimeParams = runtimeParams;
        }

        /**
         * Single-line debug form: strings are wrapped in single quotes, numbers and the extInfo
         * map are printed raw, and runtimeParams is not included.
         */
        @Override
        public String toString() {
            return "Info{" +
                    "nodeName='" + nodeName + '\'' +
                    ", nodeVer='" + nodeVer + '\'' +
                    ", nodeId=" + nodeId +
                    ", nodeDesc='" + nodeDesc + '\'' +
                    ", nodeType='" + nodeType + '\'' +
                    ", groupName='" + groupName + '\'' +
                    ", metricNs='" + metricNs + '\'' +
                    ", hostId=" + hostId +
                    ", extInfo=" + extInfo +
                    '}';
        }
    }

    /**
     * One metric definition; dsType is a plain string, and passing it to DataType.getType gives
     * null for any unrecognized value.
     */
    public static class MetricMeta {
        private String name;
        private String showName;
        /**
         * {@link NodeMeta.DataType#getName()}
         */
        private String dsType;
        private String desc;
        /** 监控数据上传的metric namespace，不填默认使用NodeMeta.metrics.info.nodeName */
        private String metricNs;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getShowName() {
            return showName;
        }

        public void setShowName(String showName) {
            this.showName = showName;
        }

        public String getDsType() {
            return dsType;
        }

        public void setDsType(String dsType) {
            this.dsType = dsType;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getMetricNs() {
            return metricNs;
        }

        public void setMetricNs(String metricNs) {
            this.metricNs = metricNs;
        }

        @Override
        public String toString() {
            return "MetricMeta{" +
                    "name='" + name + '\'' +
                    ", showName='" + showName + '\'' +
                    ", dsType='" + dsType + '\'' +
                    ", desc='" + desc + '\'' +
                    ", metricNs='" + metricNs + '\'' +
                    '}';
        }
    }

    /**
     * Describes one graph built from metrics; refMetrics and instances are kept as raw strings in
     * the formats noted on each field, and nothing in this class parses or checks them.
     */
    public static class GraphMeta {
        private String name;
        private String showName;
        /**
         * The accessors use a lowercase v so that Jackson exposes the property as vLabel; the
         * conventional getVLabel would be mapped to vlabel under Jackson's default naming.
         */
        private String vLabel;
        /** 监控数据上传的metric namespace，不填默认使用NodeMeta.metrics.info.nodeName */
        private String nameSpace;
        /** <metric ns>:<metric name> */
        private List<String> refMetrics;
        /** <endpoint>/<ns>:<metric name> */
        private List<String> instances;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getShowName() {
            return showName;
        }

        public void setShowName(String showName) {
            this.showName = showName;
        }

        public String getvLabel() {
            return vLabel;
        }

        public void setvLabel(String vLabel) {
            this.vLabel = vLabel;
        }

        public List<String> getRefMetrics() {
            return refMetrics;
        }

        public void setRefMetrics(List<String> refMetrics) {
            this.refMetrics = refMetrics;
        }

        public List<String> getInstances() {
            return instances;
        }

        public void setInstances(List<String> instances) {
            this.instances = instances;
        }

        public String getNameSpace() {
            return nameSpace;
        }

        public void setNameSpace(String nameSpace) {
            this.nameSpace = nameSpace;
        }

        @Override
        public String toString() {
            return "GraphMeta{" +
                    "name='" + name + '\'' +
                    ", showName='" + showName + '\'' +
                    ", vLabel='" + vLabel + '\'' +
                    ", nameSpace='" + nameSpace + '\'' +
                    ", refMetrics=" + refMetrics +
                    ", instances=" + instances +
                    '}';
        }
    }

    /**
     * A name and description pair listed in Info.runtimeParams; both are optional strings.
     */
    public static class RuntimeParam {
        private String name;
        private String desc;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }
}
