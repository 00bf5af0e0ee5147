/*
 * A calculation key: the keycol text of a cad_keycol record together with the dimension ids it
 * stands for. An absent dimension reads as 0.
 */
package kd.macc.cad.common.dto;

import java.util.Map;

/**
 * 计算维度KEY
 */
public class Keycol {

    private final String keycol;

    private final Map<String, Long> dimensions;

    /**
     * @param keycol the keycol text
     * @param dimensions dimension name (material, matvers, ...) to id
     */
    public Keycol(String keycol, Map<String, Long> dimensions) {
        this.keycol = keycol;
        this.dimensions = dimensions;
    }

    public String getKeycol() {
        return keycol;
    }

    public Long getMaterial() {
        return get("material");
    }

    public Long getMatvers() {
        return get("matvers");
    }

    public Long getAuxproperty() {
        return get("auxproperty");
    }

    public Long getProject() {
        return get("project");
    }

    public Long getTracknumber() {
        return get("tracknumber");
    }

    public Long getConfiguredcode() {
        return get("configuredcode");
    }

    public Long getLot() {
        return get("lot");
    }

    private Long get(String name) {
        return dimensions.getOrDefault(name, 0L);
    }
}
