/*
 * 防篡改：表单提交时按服务端的规则签名（SM3，{"body":…,"query":…}，键排序，multipart表单按部分签名），
 * 签名放在X-Acloud-Data-Sign字段中随表单提交。
 */
(function (global) {
    var SIGN_NAME = "X-Acloud-Data-Sign";
    var IV = [0x7380166f, 0x4914b2b9, 0x172442d7, 0xda8a0600, 0xa96f30bc, 0x163138aa, 0xe38dee4d, 0xb0fb0e4e];

    function rotl(x, n) {
        n %= 32;
        return ((x << n) | (x >>> (32 - n))) >>> 0;
    }

    function p0(x) { return (x ^ rotl(x, 9) ^ rotl(x, 17)) >>> 0; }

    function p1(x) { return (x ^ rotl(x, 15) ^ rotl(x, 23)) >>> 0; }

    /** SM3摘要，返回小写十六进制 */
    function sm3(text) {
        var bytes = Array.prototype.slice.call(new TextEncoder().encode(text));
        var bitLength = bytes.length * 8;
        bytes.push(0x80);
        while (bytes.length % 64 !== 56) {
            bytes.push(0);
        }
        for (var s = 56; s >= 0; s -= 8) {
            bytes.push(s >= 32 ? Math.floor(bitLength / Math.pow(2, s)) & 0xff : (bitLength >>> s) & 0xff);
        }
        var v = IV.slice();
        for (var offset = 0; offset < bytes.length; offset += 64) {
            var w = [], w1 = [], j;
            for (j = 0; j < 16; j++) {
                var k = offset + j * 4;
                w[j] = ((bytes[k] << 24) | (bytes[k + 1] << 16) | (bytes[k + 2] << 8) | bytes[k + 3]) >>> 0;
            }
            for (j = 16; j < 68; j++) {
                w[j] = (p1(w[j - 16] ^ w[j - 9] ^ rotl(w[j - 3], 15)) ^ rotl(w[j - 13], 7) ^ w[j - 6]) >>> 0;
            }
            for (j = 0; j < 64; j++) {
                w1[j] = (w[j] ^ w[j + 4]) >>> 0;
            }
            var a = v[0], b = v[1], c = v[2], d = v[3], e = v[4], f = v[5], g = v[6], h = v[7];
            for (j = 0; j < 64; j++) {
                var t = j < 16 ? 0x79cc4519 : 0x7a879d8a;
                var ss1 = rotl((rotl(a, 12) + e + rotl(t, j)) >>> 0, 7);
                var ss2 = (ss1 ^ rotl(a, 12)) >>> 0;
                var ff = j < 16 ? (a ^ b ^ c) : ((a & b) | (a & c) | (b & c));
                var gg = j < 16 ? (e ^ f ^ g) : ((e & f) | (~e & g));
                var tt1 = ((ff >>> 0) + d + ss2 + w1[j]) >>> 0;
                var tt2 = ((gg >>> 0) + h + ss1 + w[j]) >>> 0;
                d = c; c = rotl(b, 9); b = a; a = tt1;
                h = g; g = rotl(f, 19); f = e; e = p0(tt2);
            }
            v = [a, b, c, d, e, f, g, h].map(function (x, i) { return (x ^ v[i]) >>> 0; });
        }
        return v.map(function (x) { return ("0000000" + x.toString(16)).slice(-8); }).join("");
    }

    function decode(value) {
        return decodeURIComponent(value.replace(/\+/g, " "));
    }

    /** 与服务端相同：多个参数时按名称排序并去掉签名参数，然后解码 */
    function normalizeQuery(query) {
        if (query.indexOf("&") < 0) {
            return decode(query);
        }
        var groups = {};
        query.split("&").forEach(function (pair) {
            var name = pair.split("=")[0];
            (groups[name] = groups[name] || []).push(pair);
        });
        var pairs = [];
        Object.keys(groups).sort().forEach(function (name) {
            if (name !== SIGN_NAME) {
                pairs = pairs.concat(groups[name]);
            }
        });
        return decode(pairs.join("&"));
    }

    /** 按名称排序的副本，没有字段时为null */
    function sortByName(values) {
        var sorted = {};
        Object.keys(values).sort().forEach(function (name) { sorted[name] = values[name]; });
        return Object.keys(sorted).length ? sorted : null;
    }

    function formBody(form) {
        var values = {};
        Array.prototype.forEach.call(form.elements, function (el) {
            if (!el.name || el.disabled || el.name === SIGN_NAME || /^(submit|button|reset|file|image)$/.test(el.type)
                    || (/^(checkbox|radio)$/.test(el.type) && !el.checked) || values.hasOwnProperty(el.name)) {
                return;
            }
            values[el.name] = el.value;
        });
        return sortByName(values);
    }

    /** 与服务端的multipart规则相同：{"parameters":查询与文本字段（同名取第一个）,"parts":每个部分的名称与字节数} */
    function multipartBody(form, query) {
        var parameters = {}, parts = [];
        (query ? query.split("&") : []).forEach(function (pair) {
            var name = decode(pair.split("=")[0]);
            if (!parameters.hasOwnProperty(name)) {
                parameters[name] = decode(pair.split("=").slice(1).join("="));
            }
        });
        new FormData(form).forEach(function (value, name) {
            var text = typeof value === "string";
            if (text && !parameters.hasOwnProperty(name)) {
                parameters[name] = value;
            }
            parts.push({name: name, size: text ? new TextEncoder().encode(value).length : value.size});
        });
        // 签名字段随后追加在表单末尾，SM3十六进制为64字节
        parts.push({name: SIGN_NAME, size: 64});
        delete parameters[SIGN_NAME];
        var sorted = sortByName(parameters);
        return sorted ? {parameters: sorted, parts: parts} : {parts: parts};
    }

    function signForm(form, uriList) {
        var action = new URL(form.getAttribute("action") || global.location.href, global.location.href);
        var skipped = (uriList || []).some(function (uri) { return uri && action.pathname.endsWith(uri); });
        var old = form.querySelector("input[name='" + SIGN_NAME + "']");
        if (old) {
            old.parentNode.removeChild(old);
        }
        if (skipped) {
            return;
        }
        var query = action.search.replace(/^\?/, "");
        var data;
        if ((form.getAttribute("method") || "get").toLowerCase() === "post") {
            var values = {};
            var body = /multipart/i.test(form.enctype) ? multipartBody(form, query) : formBody(form);
            if (body) {
                values.body = body;
            }
            if (query) {
                values.query = normalizeQuery(query);
            }
            data = Object.keys(values).length ? JSON.stringify(values) : null;
        } else {
            var fields = formBody(form) || {};
            data = Object.keys(fields).map(function (name) { return name + "=" + fields[name]; }).join("&");
        }
        if (data) {
            var input = document.createElement("input");
            input.type = "hidden";
            input.name = SIGN_NAME;
            input.value = sm3(data);
            form.appendChild(input);
        }
    }

    /** 为页面上所有表单加上提交签名，action在uriList中的表单除外 */
    global.addSignAllForm = function (uriList) {
        Array.prototype.forEach.call(document.forms, function (form) {
            form.addEventListener("submit", function () { signForm(form, uriList); });
        });
    };
    global.sm3 = sm3;
})(window);
