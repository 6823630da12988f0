/*
 * Response wrapper holding the list of dictionary entries returned for a lookup.
 */
package com.quanovio.filedownload.core.model.dic.bo;

import lombok.Data;

import java.util.List;

@Data
public class DictionaryRspBo {
    private List<DictionaryDataBo> codes;
}
