-- Stand-in engine script, served by the stand-in engine server (stubs/engine-server) as its engine file.
-- It answers the SDK's calls by asking the server's services through the SDK's http module (http_request),
-- reports failures to its report module (report), and reads its settings from engine_params.

local params = engine_params or {}
local engines = params.lua or {}

local function form(fields)
    local parts = {}
    for key, value in pairs(fields) do
        local encoded = url_encoder("encode", tostring(value))
        parts[#parts + 1] = key .. "=" .. encoded
    end
    return table.concat(parts, "&")
end

local function parse(body)
    local values = {}
    for key, value in string.gmatch(body or "", "([^&=]+)=([^&]*)") do
        values[key] = url_encoder("decode", value)
    end
    return values
end

-- The service's answer, or nil and the failure (reported) as the SDK's result: the service's error, or else the
-- HTTP status, as its message.
local function ask(method, service, fields, engine, scene, body_encode)
    local url = (params.service_url or "") .. "/examplecorp/" .. service
    local body = form(fields)
    local response = http_request(url, "POST", body, { ["Content-Type"] = "application/x-www-form-urlencoded" },
        10, "follow", body_encode)
    local code = response and response.code or -1
    if code == 200 then
        return response
    end
    local answer = response and response.body or "no response"
    local message = parse(answer).error or ("http status " .. code)
    report({ result = "failure", lua_method = method, code = code, http_code = code, err_msg = message,
             http_body = answer, params = string.sub(body, 1, 200), err_engine = engine, scene = scene,
             http_url = url })
    return nil, { code = code, message = message }
end

function get_version()
    return _VERSION
end

function get_delimiter()
    return "[.。!?;；]"
end

function get_sdk_config()
    local azure = params.azure
    if azure and azure.key and azure.region then
        return { code = 0, config = { region = azure.region, key = azure.key } }
    end
    return { code = -1, message = "no azure config" }
end

function google_iso6391_to_azure_bcp47_mapping()
    return { ar = "ar-EG", zh = "zh-CN", ["zh-CN"] = "zh-CN", ["zh-TW"] = "zh-TW", en = "en-US", fr = "fr-FR",
             de = "de-DE", it = "it-IT", ja = "ja-JP", ko = "ko-KR", pt = "pt-BR", ru = "ru-RU", es = "es-ES",
             tr = "tr-TR" }
end

function do_translate(text, source, target, trans_ts)
    local engine = engines.translate
    local response, failure = ask("do_translate", "translate", { text = text, source = source, target = target },
        engine, "translate")
    if not response then
        return failure
    end
    local answer = parse(response.body)
    if data_report then
        data_report({ lua_method = "do_translate", engine = engine, characters = #text, trans_ts = trans_ts })
    end
    return { code = 0, engine = engine, result = answer.result, src_lang = answer.src_lang,
             dst_lang = answer.dst_lang, translit = answer.translit, src_translit = answer.src_translit }
end

function do_detect_lang(text, options)
    local response, failure = ask("do_detect_lang", "detect", { text = text }, engines.detect_lang, options.scene)
    if not response then
        return failure
    end
    return { code = 0, lang = parse(response.body).lang }
end

function do_transliterate(text, target)
    local engine = engines.transliterate
    local response, failure = ask("do_transliterate", "transliterate", { text = text, lang = target }, engine,
        "transliterate")
    if not response then
        return failure
    end
    local answer = parse(response.body)
    return { code = 0, engine = engine, result = answer.result, src_lang = answer.src_lang,
             dst_lang = target .. "-Latn" }
end

-- With a voice the audio comes back whole ("binary", Base64); without one the SDK fetches it ("http"). Empty text
-- is asked too, in both, to get the service's error for it.
function do_text_to_speech(text, target, options)
    local engine = engines.text_to_speech
    local fields = { text = text, lang = target, voice = options.voice, rate = options.rate }
    if options.voice or text == "" then
        local response, failure = ask("do_text_to_speech", "tts", fields, engine, "text_to_speech", "base64")
        if not response then
            return failure
        end
        return { code = 0, engine = engine, result = { type = "binary", audio = response.body } }
    end
    return { code = 0, engine = engine, result = { type = "http", method = "GET", header = { accept = "audio/wav" },
             url = params.service_url .. "/examplecorp/tts?" .. form(fields) } }
end

function do_speech_to_text(audio, language, duration)
    local engine = engines.speech_to_text
    local response, failure = ask("do_speech_to_text", "stt", { audio = audio, lang = language, duration = duration },
        engine, "speech_to_text")
    if not response then
        return failure
    end
    return { code = 0, engine = engine, result = parse(response.body).text, src_lang = language }
end
