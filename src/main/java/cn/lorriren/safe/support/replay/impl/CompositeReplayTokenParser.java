/*
 * Reads replay-token data by trying a fixed list of parsers in turn, headers first and then
 * request parameters, and returns the first result that is not null.
 */
package cn.lorriren.safe.support.replay.impl;

import cn.lorriren.safe.support.replay.ReplayToken;
import cn.lorriren.safe.support.replay.ReplayTokenParser;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class CompositeReplayTokenParser implements ReplayTokenParser {
    private List<ReplayTokenParser> parsers = new ArrayList<>();

    public CompositeReplayTokenParser() {
        parsers.add(new HeaderReplayTokenParser());
        parsers.add(new ParameterReplayTokenParser());
    }

    @Override
    public ReplayToken parse(HttpServletRequest request) {
        for (ReplayTokenParser parser : parsers) {
            ReplayToken replayToken = parser.parse(request);
            // A complete header token wins even when parameters are also present; null from every
            // parser means no complete token was found.
            if (replayToken != null)
                return replayToken;
        }
        return null;
    }
}
