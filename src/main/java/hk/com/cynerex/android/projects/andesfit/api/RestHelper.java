/*
 * Builds Spring RestTemplate instances and the message converters they use, with UTF-8 wherever a
 * charset is set. It also holds one shared Gson that reads and writes Date fields in ApiConstant's
 * API date format. getRestTemplate creates a new template on each call with fixed timeouts and
 * appends only the converters its four flags select. getGsonHttpMessageConverter takes the lazily
 * built Gson from getGson, so every JSON converter shares it.
 */
package hk.com.cynerex.android.projects.andesfit.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import hk.com.cynerex.android.projects.andesfit.ApiConstant;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestHelper {
	private static final String TAG = RestHelper.class.getSimpleName();
	/**
	 * Built on the first getGson call and reused afterwards.
	 */
	private static Gson gson;
    /**
     * UTF-8, applied to the form, multipart and text converters.
     */
    private static Charset defaultCharset = Charset.forName("UTF-8");

	/**
	 * Each call returns a fresh template. Only the Gson instance is shared between calls, so
	 * converter choices never leak from one caller to another.
	 */
	public static RestTemplate getRestTemplate(boolean addGsonConverter, boolean addFormUrlEncodedConverter,
                                               boolean addFormMultipartConverter, boolean addStringConverter) {
		RestTemplate restTemplate = new RestTemplate();

        // set the request factory
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        // 5000 ms: five seconds to establish a connection.
        requestFactory.setConnectTimeout(5000);
        // 5 * 60 * 1000 = 300000 ms: up to five minutes waiting for response data.
        requestFactory.setReadTimeout(5 * 60 * 1000);
        restTemplate.setRequestFactory(requestFactory);

        // Converters are appended after those the template registers itself. RestTemplate tries
        // its list in order, so for a media type a default converter also accepts, the default
        // wins.
        if (addGsonConverter)
            restTemplate.getMessageConverters().add(getGsonHttpMessageConverter());

        if (addFormUrlEncodedConverter)
            restTemplate.getMessageConverters().add(getFormUrlEncodedHttpMessageConverter());

        if (addFormMultipartConverter)
            restTemplate.getMessageConverters().add(getFormMultipartHttpMessageConverter());

        if (addStringConverter)
            restTemplate.getMessageConverters().add(getStringHttpMessageConverter());

		return restTemplate;
	}

	public static GsonHttpMessageConverter getGsonHttpMessageConverter() {
		GsonHttpMessageConverter converter = new GsonHttpMessageConverter();
        List<MediaType> list = new ArrayList<>();
        list.add(MediaType.APPLICATION_JSON);
        // Restricted to application/json, so this converter ignores other content types.
        converter.setSupportedMediaTypes(list);
		converter.setGson(getGson());

		return converter;
	}

    public static FormHttpMessageConverter getFormUrlEncodedHttpMessageConverter() {
        FormHttpMessageConverter converter = new FormHttpMessageConverter();
        List<MediaType> list = new ArrayList<>();
        list.add(MediaType.APPLICATION_FORM_URLENCODED);
        converter.setSupportedMediaTypes(list);
        converter.setCharset(defaultCharset);

        return converter;
    }

	public static FormHttpMessageConverter getFormMultipartHttpMessageConverter() {
		FormHttpMessageConverter converter = new FormHttpMessageConverter();
        // Declares multipart/form-data;charset=UTF-8 as the only supported type.
        converter.setSupportedMediaTypes(Arrays.asList(new MediaType(MediaType.MULTIPART_FORM_DATA.getType(),
                MediaType.MULTIPART_FORM_DATA.getSubtype(), defaultCharset)));
		converter.setCharset(defaultCharset);

        // The part converters encode each individual part of a multipart body.
        converter.setPartConverters(getMultipartConverters());

		return converter;
	}

    public static StringHttpMessageConverter getStringHttpMessageConverter()
    {
        StringHttpMessageConverter converter = new StringHttpMessageConverter();
        // Handles only text/plain with UTF-8, so a text/plain body is decoded as UTF-8.
        converter.setSupportedMediaTypes(Arrays.asList(new MediaType(MediaType.TEXT_PLAIN.getType(),
                MediaType.TEXT_PLAIN.getSubtype(), defaultCharset)));

        return converter;
    }

    private static List<HttpMessageConverter<?>> getMultipartConverters() {
        // Providing the default part converters for the FormHttpMessageConverter, but modify the StringHttpMessageConverter
        List<HttpMessageConverter<?>> converters = new ArrayList<>();
        converters.add(new ByteArrayHttpMessageConverter());

        StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();
        // Stops each text part from getting an Accept-Charset header listing every charset the
        // platform offers.
        stringHttpMessageConverter.setWriteAcceptCharset(false);
        stringHttpMessageConverter.setSupportedMediaTypes(Arrays.asList(new MediaType(MediaType.TEXT_PLAIN.getType(),
                MediaType.TEXT_PLAIN.getSubtype(), defaultCharset)));

        converters.add(stringHttpMessageConverter);
        // Lets file or stream resources be written as parts alongside bytes and text.
        converters.add(new ResourceHttpMessageConverter());

        return converters;
    }

	public static Gson getGson() {
		if (gson == null)
			gson = createGson();

		return gson;
	}

	private static Gson createGson() {
		try {
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
				@Override
				public Date deserialize(JsonElement paramJsonElement, Type paramType,
						JsonDeserializationContext paramJsonDeserializationContext)
						throws JsonParseException {
					// The JSON value must be a primitive, because getAsString is used; the string
					// is parsed with the API's date format.
					return ApiConstant.parseApiDateTime(paramJsonElement.getAsString());
				}
			});

			builder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
				@Override
				public JsonElement serialize(Date date, Type type,
						JsonSerializationContext jsonSerializationContext) {
					// Dates are written back as strings in the same format, so a Date read through
					// this Gson serializes to the API's form again.
					return new JsonPrimitive(ApiConstant.formatApiDateTime(date));
				}
			});

			return builder.create();
		}
		catch (Exception ex) {
			// If building fails, a default Gson is returned instead; its Date handling does not
			// use the API format.
			Log.e(TAG, ex.getMessage(), ex);
		}

		return new Gson();
	}
}
