/*
 * Pairs one interface name with a list of its provider strings, which starts empty, using fluent
 * Lombok accessors.
 */
package com.bravara.cloud.admin.dto.lf;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

@Data
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
public class RpcInfo {
    private String iface;
    private List<String> providers = new ArrayList<>();
}
