/*
 * JPA entity for table wbx_system_config: one row per unique key, holding a string value of up to
 * 4000 characters plus a type label, a description and an editable flag.
 */
package kr.co.valdelin.wbx.spring.config;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "wbx_system_config")
@Getter @Setter @NoArgsConstructor @AllArgsConstructor @Builder
public class WbxSystemConfig {

    /**
     * IDENTITY lets the database assign the id on insert.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "config_key", nullable = false, unique = true, length = 100)
    private String configKey;

    @Column(name = "config_value", length = 4000)
    private String configValue;

    /**
     * Builder.Default keeps "STRING" here, and true for isEditable, when the builder leaves them
     * unset.
     */
    @Column(name = "value_type", length = 20) @Builder.Default
    private String valueType = "STRING";

    @Column(length = 500)
    private String description;

    @Column(name = "is_editable") @Builder.Default
    private boolean isEditable = true;

    /**
     * Nothing in this class fills these two fields automatically.
     */
    private LocalDateTime updatedAt;
    private Long updatedBy;
}
