package com.wellerix.headlamp.model;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.Instant;

/**
 * Stores a Joda Instant as epoch milliseconds (BIGINT), so HQL can compare sample dates with
 * Instant parameters and with inlined millisecond literals alike.
 */
@Converter
public class InstantConverter implements AttributeConverter<Instant, Long> {
  @Override
  public Long convertToDatabaseColumn(Instant instant) {
    return instant == null ? null : instant.getMillis();
  }

  @Override
  public Instant convertToEntityAttribute(Long millis) {
    return millis == null ? null : new Instant(millis);
  }
}
