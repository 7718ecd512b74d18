package com.zalnero.generaldatatypes;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * Carries a server reply. A subclass (created by its no-argument constructor) hands in a default
 * body; the reply read as JSON is laid over that default, so fields the reply leaves out keep their
 * default values. A reply that is a plain value (true, a string) replaces the default.
 */
@JsonDeserialize(using = PiggybackWrapper.Deserializer.class)
public class PiggybackWrapper<T> {

	public T originalResponseBody;

	public PiggybackWrapper(T originalResponseBody) {
		this.originalResponseBody = originalResponseBody;
	}

	static class Deserializer extends JsonDeserializer<PiggybackWrapper<?>> implements ContextualDeserializer {

		private final JavaType wrapperType;

		public Deserializer() {
			this(null);
		}

		private Deserializer(JavaType wrapperType) {
			this.wrapperType = wrapperType;
		}

		@Override
		public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
			JavaType type = property != null ? property.getType() : ctxt.getContextualType();
			return new Deserializer(type);
		}

		@SuppressWarnings("unchecked")
		@Override
		public PiggybackWrapper<?> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			PiggybackWrapper<Object> wrapper;
			try {
				Constructor<?> constructor = wrapperType.getRawClass().getDeclaredConstructor();
				constructor.setAccessible(true);
				wrapper = (PiggybackWrapper<Object>) constructor.newInstance();
			} catch (Exception e) {
				throw new IOException("cannot create " + wrapperType, e);
			}
			JavaType bodyType = wrapperType.findTypeParameters(PiggybackWrapper.class)[0];
			Object body = wrapper.originalResponseBody;
			boolean plainValue = body == null || body instanceof String || body instanceof Boolean || body instanceof Number;
			if (plainValue) {
				wrapper.originalResponseBody = ctxt.readValue(p, bodyType);
			} else {
				wrapper.originalResponseBody = ((ObjectMapper) p.getCodec()).readerForUpdating(body).readValue(p);
			}
			return wrapper;
		}
	}
}
